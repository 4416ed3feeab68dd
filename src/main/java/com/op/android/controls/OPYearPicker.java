/*
 * An OPNumberPicker for the two-digit expiry year that adds only the layout constructor.
 */
package com.op.android.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Year picker (two-digit years) of the expiry dialog.
 */
public class OPYearPicker extends OPNumberPicker {

	public OPYearPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
