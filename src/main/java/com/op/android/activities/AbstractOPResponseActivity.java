package com.op.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.op.android.activities.validation.InputValidator;
import com.op.android.activities.validation.StringLengthValidator;
import com.op.android.activities.validation.UserChangeWatcher;
import com.op.android.card.OPBrand;
import com.op.android.card.OPCardType;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPTextStyle;
import com.op.android.utils.OPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for payment screens: collects input validators, tracks whether the card number was edited,
 * and records whether the payment goes through a saved alias.
 */
public abstract class AbstractOPResponseActivity extends Activity {

	static final String TAG = AbstractOPResponseActivity.class.getName();
	private List<InputValidator> _validatorList = new ArrayList<InputValidator>();
	private UserChangeWatcher _userChangedCardNumberWatcher;
	private boolean _usePayData;
	private boolean _isPaymentWithAlias;
	public abstract void setResponse(OPServerResponse response);
	public abstract void setError(OPServerResponse errResponse);
	
	protected void addValidator(TextView view, StringLengthValidator validator) {
		// make sure to mark red if not valid:
		validator.markIfNotValid(view, getImageInvalidInput());
		
		view.addTextChangedListener(validator);
		_validatorList.add(validator);
	}
	
	/**
	 * Stops at the first invalid validator. With no validators registered this returns true.
	 */
	protected boolean validatorsOk() {
		for (InputValidator validator : _validatorList){
			if (!validator.isValid()) {
				Log.d(TAG, "validator: valid is false.");
				return false;
			}
		}
		Log.d(TAG, "validator: all are true.");
		return true;
	}
	
	protected UserChangeWatcher getUserChangedCardNumberWatcher() {
		return _userChangedCardNumberWatcher; 
	}
	
	protected void setUserChangedCardNumberWatcher(TextView view, UserChangeWatcher watcher) {
		view.addTextChangedListener(watcher);
		_userChangedCardNumberWatcher = watcher;
	}
	
	protected boolean userChangedCardNumber() {
		// False when no watcher was ever set.
		return (_userChangedCardNumberWatcher != null ? _userChangedCardNumberWatcher.isValueChangedFromInitialValue() : false);
	}
	
	protected Drawable getImageInvalidInput() {
		// subclasses can overwrite
		return null;
	}
	
	protected void setCharset(Intent intent, String charset) {
		if (intent != null) {
			intent.putExtra("key_charset", charset);
		}
	}
	
	public String getCharset() {
		Intent intent = getIntent();
		// Null when the starting intent carried no charset extra.
		return intent.getStringExtra("key_charset");
	}
	
	/** sets the style for the OPFontTextView */
	protected static void setTextStyle(OPFontTextView textView, OPTextStyle ts) {
		textView.setTextSize(ts.getTextSize());
		textView.setTextColor(ts.getColor());
		if (ts.isShadow()){
			textView.setShadowLayer(1, ts.getDx_shadow(), ts.getDy_shadow(), Color.BLACK); 
		}
		if (!TextUtils.isEmpty(ts.getTypeface())) {
			textView.setTypeface(ts.getTypeface());
		}
		// Style is applied after the font family so bold or italic keeps the family just set.
		if (ts.isBold() && ts.isItalic()) {
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
		} else if (ts.isBold()) {
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		} else if (ts.isItalic()){
			textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
		}
	}

	/** sets the style for the EditText */
	protected void setTextStyle(EditText text, OPTextStyle tf){

		text.setTextSize(tf.getTextSize());
		text.setTextColor(tf.getColor());
		if (tf.isShadow()){
			text.setShadowLayer(1, tf.getDx_shadow(), tf.getDy_shadow(), Color.BLACK); 
		}

		// No typeface name means the default family, still with the chosen style.
		Typeface tface = TextUtils.isEmpty(tf.getTypeface()) ? null : OPFontTextView.readFont(this, tf.getTypeface());
		int typefaceStyle = Typeface.NORMAL;
		if (tf.isBold() && tf.isItalic()) {
			typefaceStyle = Typeface.BOLD_ITALIC;
		} else if (tf.isBold()) {
			typefaceStyle = Typeface.BOLD;
		} else if (tf.isItalic()){
			typefaceStyle = Typeface.ITALIC;
		}
		text.setTypeface(tface, typefaceStyle);
	}
	

	/**
	 * Call this before getPaymentTypeForRequest, which reads the alias flag set here. Both flags
	 * are reset on every call. A blank or all-space alias counts as no alias.
	 */
	protected void savePaymentAliasState(OPPayData payData) {
		_usePayData = false;
		_isPaymentWithAlias = false;
		if (payData != null && payData.getCard() != null && payData.getCard().getAlias() != null && payData.getCard().getAlias().trim().length() > 0) {
			_isPaymentWithAlias = true;
			/*
			 * Must compare the selected payment type/brand with the
			 * brand found for the selected alias. If both match, then
			 * we can go ahead as PAYMENT_WITH_ALIAS, but if not,
			 * set _usePayData (which indicates to retain the fields)
			 * as false.
			 */
			OPBrand selectedBrand = getSelectedBrand();
			OPCardType selectedType = getSelectedPaymentType();
			if (selectedBrand != null && selectedType != null) {
				// Stays false if the intent lacks the selected brand or type.
				_usePayData = (payData.getCard().getBrand() == selectedBrand && payData.getCard().getPaymentType() == selectedType);
			}
			if (!_usePayData) {
				// Another brand is a new card: not paid with the alias. Overwrites the caller's
				// card brand, with null if no brand was selected.
				_isPaymentWithAlias = false;
				payData.getCard().setBrand(selectedBrand);
			}
		}
	}
	
	
	protected OPCardType getSelectedPaymentType() {
		return (OPCardType) OPUtils.getParcelableFromIntent(this.getIntent(), OPConstants.PAYMENT_SELECTION_TYPE);
	}
	
	protected OPBrand getSelectedBrand() {
		return (OPBrand) OPUtils.getParcelableFromIntent(this.getIntent(), OPConstants.PAYMENT_SELECTION_BRAND);
	}
	
	/**
	 * on the confirm page: should i use the data that came in on payData?
	 */
	protected boolean usePayData() {
		return _usePayData;
	}
	
	/**
	 * is our payment to be done with an alias?
	 */
	protected boolean isPaymentWithAlias() {
		return _isPaymentWithAlias;
	}
	
	
	/**
	 * NewAlias is returned unchanged. Otherwise: saved alias gives PaymentWithAlias; a new card
	 * gives NewPaymentWithSaveAlias if the user asked to save or the brand requires it, else
	 * NewPayment. payData and its card must be non-null.
	 */
	protected OPPayType getPaymentTypeForRequest(OPPayData payData, boolean userCheckedSaveAlias) {
		/**
		 * setup the type of payment we expect from the intent
		 * actually, it is new payment, new payment with alias, or payment with alias.
		 */
		OPPayType retval = payData.getPayType();
		if (payData.getPayType() != OPPayType.NewAlias) {
			if (!isPaymentWithAlias()) {
				// check if user checked save alias
				if (userCheckedSaveAlias) {
					retval = OPPayType.NewPaymentWithSaveAlias; 
				} else {
					// user did not check it to be saved - check if we must due to gateway settings
					if (paymethodRequiresAliasGateway(payData)) {
						// postfinance can only be processed with alias gateway
						retval = OPPayType.NewPaymentWithSaveAlias; 								
					} else {
						// normal usecase - our alias is new, but user did not chose save.
						retval = OPPayType.NewPayment; 							
					}
				}
			} else {
				// using a saved alias to pay.
				retval = OPPayType.PaymentWithAlias;
			}							
		}		
		return retval;
	}
	
	private boolean paymethodRequiresAliasGateway(OPPayData payData) {	
		boolean retval = false;
		// POSTFINANCE is the only brand that forces an alias.
		if (payData.getCard().getBrand() == OPBrand.POSTFINANCE) {
			retval = true;
		}
		return retval;
	}
	
	
}
