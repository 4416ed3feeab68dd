/*
 * Compound view with increment and decrement buttons around an EditText showing an integer
 * mCurrent bounded by mMin and mMax. A tap steps the value by mStep and wraps from one bound to
 * the other. A long press posts a Runnable that repeats the step every mSpeed milliseconds until
 * cancelIncrement or cancelDecrement clears its flag. Typed text is parsed and accepted only if in
 * range, on a button tap or commitInput. Each accepted change saves the old value in mPrevious,
 * notifies the OnChangedListener, then rewrites the text with at least two digits.
 */
package com.op.android.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.op.android.utils.OPUtils;

class OPNumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener{

	private OPNumberPickerButton mIncrementButton;
	private OPNumberPickerButton mDecrementButton;

	private final EditText mText;

	protected int mCurrent;
	/**
	 * Value before the latest change, passed to the listener as oldVal.
	 */
	protected int mPrevious;

	private OnChangedListener mListener;

	private boolean mIncrement;

	private boolean mDecrement;

	private static final boolean DEBUG = true;

	/**
	 * These bounds are changed by setRange; buttons, auto-repeat and typed input use them.
	 */
	private int mMax = 55;
	private int mMin = 0;

	/**
	 * Repeat delay in milliseconds.
	 */
	private long mSpeed = 300;

	private int mStep = 5;
	
	/**
	 * The callback interface used to indicate the value has been changed.
	 */
	public interface OnChangedListener {
		void onChanged(OPNumberPicker numberPicker, int oldVal, int newVal);
		void onTextChanged(int newVal);
	}

	private final Handler mHandler;
	/**
	 * Each run does one step and posts itself again; once the flag is cleared, a run posts nothing
	 * and the repeat stops.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			if (mIncrement) {
				if (mCurrent < mMax){
					changeCurrent(mCurrent + mStep);
				}else{
					changeCurrent(mMin);
				}
				mHandler.postDelayed(this, mSpeed);

			} else if (mDecrement) {
				if (mCurrent > mMin){
					changeCurrent(mCurrent - mStep);
				}else{
					changeCurrent(mMax);
				}
				mHandler.postDelayed(this, mSpeed);
			}
		}
	};

	public OPNumberPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OPNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		setOrientation(VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(OPUtils.getResId(context, OPUtils.resTypes.LAYOUT, "number_picker"), this, true);

		// Bound to the looper of the thread that builds the view, so repeated steps run on that
		// same thread.
		mHandler = new Handler();

		mIncrementButton = (OPNumberPickerButton) findViewById(OPUtils.getResId(context, OPUtils.resTypes.ID, "increment"));
		mIncrementButton.setOnClickListener(this);
		mIncrementButton.setOnLongClickListener(this);
		mIncrementButton.setNumberPicker(this);

		mDecrementButton = (OPNumberPickerButton) findViewById(OPUtils.getResId(context, OPUtils.resTypes.ID, "decrement"));
		mDecrementButton.setOnClickListener(this);
		mDecrementButton.setOnLongClickListener(this);
		mDecrementButton.setNumberPicker(this);

		mText = (EditText) findViewById(OPUtils.getResId(context, OPUtils.resTypes.ID, "timepicker_input"));

	}

	public void onClick(View v) {
		// Commits any typed value first, so the step starts from the number the user sees rather
		// than a stale mCurrent.
		validateInput(mText);
		if (!mText.hasFocus()){
			mText.requestFocus();
		}

		if (OPUtils.getResId(v.getContext(), OPUtils.resTypes.ID, "increment") == v.getId()) {
			// The bound is checked before stepping: with min 1, max 12 and step 1, incrementing
			// from 12 wraps to 1 and decrementing from 1 wraps to 12.
			if (mCurrent < mMax){
				changeCurrent(mCurrent + mStep);
			}else{
				changeCurrent(mMin);
			}
		} else if (OPUtils.getResId(v.getContext(), OPUtils.resTypes.ID, "decrement") == v.getId()) {
			if (mCurrent > mMin){
				changeCurrent(mCurrent - mStep);
			}else{
				changeCurrent(mMax);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {

		mText.clearFocus();

		if (OPUtils.getResId(v.getContext(), OPUtils.resTypes.ID, "increment") == v.getId()) {
			mIncrement = true;
			mHandler.post(mRunnable);
		} else if (OPUtils.getResId(v.getContext(), OPUtils.resTypes.ID, "decrement") == v.getId()) {
			mDecrement = true;
			mHandler.post(mRunnable);
		}
		// Returning true consumes the long press, so releasing the button triggers no extra click
		// step.
		return true;
	}

	protected void changeCurrent(int current) {
		mPrevious = mCurrent;
		mCurrent = current;

		// The listener runs before the text is updated, so it sees the new mCurrent and can change
		// ranges first.
		notifyChange();
		updateView();
	}

	protected void notifyChange() {
		if (null != mListener) {
			mListener.onChanged(this, mPrevious, mCurrent);
		}
	}

	/**
	 * Commits the typed text as a step button does, so that getCurrentValue gives the value shown.
	 */
	void commitInput() {
		validateInput(mText);
	}

	private void validateInput(View v) {
		String str = String.valueOf(((TextView) v).getText());
		if ("".equals(str)) {

			// Restore to the old value as we don't allow empty values
			updateView();

		} else {
			// Check the new value and ensure it's in range
			validateCurrentView(str);
		}
	}

	private void validateCurrentView(CharSequence str) {

		try {
			int val = getSelectedPos(str.toString());

			/*
			 * Ensure that the value is in range. If not, reset to previous
			 */
			if ( (val >= mMin && val <= mMax) && mCurrent != val) {
				mPrevious = mCurrent;
				mCurrent = val;
				notifyChange();
			}
			updateView();

		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	private int getSelectedPos(String str) throws Exception {
		return Integer.parseInt(str);
	}

	// ###########################################################################
	// View Updates
	// ###########################################################################

	protected void updateView() {
		mText.setText(formatNumber(mCurrent));
		mText.setSelection(mText.getText().length());
	}

	private String formatNumber(int value) {
		// Pads to at least two digits: 5 gives "05" and 110 stays "110".
		return String.format("%02d", value);
	}

	/*
	 * Stop repeated incrementing
	 */
	public void cancelIncrement() {
		mIncrement = false;
	}

	/*
	 * Stop repeated decrementing
	 */
	public void cancelDecrement() {
		mDecrement = false;
	}

	/**
	 * Keeps mMin; the overload below also sets it, taking step, max, min in that order. Neither
	 * overload moves mCurrent into the new bounds; callers such as the dialog do that with
	 * changeCurrent.
	 */
	public void setRange(int step, int max){
		this.mStep = step;
		this.mMax = max;
	}
	
	public void setRange(int step, int max, int min){
		this.mStep = step;
		this.mMax = max;
		this.mMin = min;
	}
	
	public int getCurrentValue(){
		return this.mCurrent;
	}
	
	public void setOnChanged(OnChangedListener listener) {
        mListener = listener;
    }
}
