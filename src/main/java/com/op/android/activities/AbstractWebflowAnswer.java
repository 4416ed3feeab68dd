/*
 * Abstract activity base declaring the three outcome callbacks a web flow result is delivered
 * through.
 */
package com.op.android.activities;

import android.app.Activity;

import java.util.HashMap;

abstract  class AbstractWebflowAnswer extends Activity {
	public abstract void onDeclined();
	public abstract void onExceptioned();
	/**
	 * The accepted outcome also receives the posted arguments as a name-to-value map.
	 */
	public abstract void onAccepted(HashMap<String, String> obPostArguments);

	
}
