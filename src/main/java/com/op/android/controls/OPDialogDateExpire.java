/*
 * Activity shown as a title-less dialog that lets the user pick a card expiry month and two-digit
 * year and hands the choice back through setResult. Both pickers start at today's month and year.
 * A listener on the year picker narrows the month range to months not yet past whenever the
 * current year is chosen. OK commits any typed text and returns month (1 to 12) and year under
 * INTENT_MONTH and INTENT_YEAR; Cancel returns RESULT_CANCELED with no data.
 */
package com.op.android.controls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.op.android.utils.OPUtils;

import java.util.Calendar;

public class OPDialogDateExpire extends Activity {

	public static final String INTENT_MONTH = "INTENT_MONTH";
	public static final String INTENT_YEAR = "INTENT_YEAR";

	/**
	 * Calendar.MONTH is zero-based, so adding this turns January from 0 into 1; it is also passed
	 * as the step to setRange.
	 */
	private static final int MONTH_OFFSET = 1;

	OPMonthPicker monthPicker;
	OPYearPicker yearPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT, "dialog_expiry_layout"));

		monthPicker = (OPMonthPicker) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "month_picker"));
		yearPicker = (OPYearPicker) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "year_picker"));

		preparePickers();

		yearPicker.setOnChanged(new OPNumberPicker.OnChangedListener() {

			@Override
			public void onChanged(OPNumberPicker numberPicker, int oldVal, int newVal) {
				Calendar c = Calendar.getInstance();
				// the year picker holds two-digit years
				if (yearPicker.getCurrentValue() == trimYear(c.get(Calendar.YEAR))) {
					// Raises the month minimum to the current month and moves an earlier shown
					// month up to it, so a past expiry cannot be chosen.
					monthPicker.setRange(MONTH_OFFSET, 12, c.get(Calendar.MONTH)+MONTH_OFFSET);
					if (monthPicker.getCurrentValue()<c.get(Calendar.MONTH)+MONTH_OFFSET){
						monthPicker.changeCurrent(c.get(Calendar.MONTH)+MONTH_OFFSET);	
					}
				}else{
					monthPicker.setRange(MONTH_OFFSET, 12, MONTH_OFFSET);
				}
			}

			@Override
			public void onTextChanged(int value) {
			}
		});

		findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "btn_cancel")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "btn_ok")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The year first, since it sets the month's range.
				yearPicker.commitInput();
				monthPicker.commitInput();
				Intent intent = new Intent();
				intent.putExtra(INTENT_MONTH, monthPicker.getCurrentValue());
				intent.putExtra(INTENT_YEAR, yearPicker.getCurrentValue());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}


	private void preparePickers(){
		Calendar calendar = Calendar.getInstance();
		// The listener is attached only after this method, so these changeCurrent calls fire no
		// onChanged. setRange takes step, max, min: for 2024 the year runs from 24 to 54 in steps
		// of 1.
		yearPicker.changeCurrent(trimYear(calendar.get(Calendar.YEAR)));
		yearPicker.setRange(MONTH_OFFSET, trimYear(calendar.get(Calendar.YEAR))+30, trimYear(calendar.get(Calendar.YEAR)));

		monthPicker.changeCurrent(calendar.get(Calendar.MONTH)+MONTH_OFFSET);
		monthPicker.setRange(MONTH_OFFSET, 12, calendar.get(Calendar.MONTH)+MONTH_OFFSET);
	}


	private static int trimYear(int year){
		String retVal = Integer.toString(year);
		// Keeps the last two digits: 2031 gives "31" and 2005 gives "05", which parses to 5.
		retVal = retVal.substring(retVal.length()-2);
		return Integer.parseInt(retVal);
	}
}
