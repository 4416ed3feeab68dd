/*
 * An OPNumberPicker for the expiry month that adds only the layout constructor.
 */
package com.op.android.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Month picker of the expiry dialog.
 */
public class OPMonthPicker extends OPNumberPicker {

	public OPMonthPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
