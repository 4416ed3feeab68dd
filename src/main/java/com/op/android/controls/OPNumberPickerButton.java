/*
 * A Button that tells its OPNumberPicker to stop repeating when a touch is released or cancelled.
 * It compares its own id with the resource id named "increment" to choose cancelIncrement, and
 * calls cancelDecrement for any other id. setNumberPicker must have been called before any touch
 * ends.
 */
package com.op.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.op.android.utils.OPUtils;

/**
 * The increment or decrement button of {@link OPNumberPicker}. Releasing it stops the repeat that
 * a long press started.
 */
public class OPNumberPickerButton extends Button {

	private OPNumberPicker mNumberPicker;

	public OPNumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setNumberPicker(OPNumberPicker picker) {
		mNumberPicker = picker;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (OPUtils.getResId(getContext(), OPUtils.resTypes.ID, "increment") == getId()) {
				mNumberPicker.cancelIncrement();
			} else {
				mNumberPicker.cancelDecrement();
			}
		}
		// The event still reaches Button, so clicks and long clicks keep working.
		return super.onTouchEvent(event);
	}
}
