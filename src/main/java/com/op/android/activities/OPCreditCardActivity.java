/*
 * Collects card details for a payment or for saving a card alias, checks them with field
 * validators, and submits them through OPProgressTask; server replies come back through
 * setResponse or setError. onCreate reads PAY_DATA and CREDENTIALS from the launching intent,
 * keeps a clone of the pay data for later resets, hides rows by brand and pay type, and wires
 * validators that, together with isExpiryDateOk, enable the buy button. A WEB_3D or WEB_AUTH reply
 * opens OPWebflowActivity, and its result in onActivityResult starts a follow-up task tied to the
 * pay id of the stored first reply. Final OK, refused or uncertain replies go back to the caller
 * through setResult and finish, while other failures show a dialog and keep the screen open.
 */
package com.op.android.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.op.android.activities.validation.StringLengthValidator;
import com.op.android.activities.validation.UserChangeWatcher;
import com.op.android.activities.validation.ValidationListener;
import com.op.android.card.OPBrand;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCardUtils;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.controls.OPDialogDateExpire;
import com.op.android.net.OPActionStatus;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPProgressTask;
import com.op.android.net.OPServerResponse;
import com.op.android.net.OPWebflowResultWrapper;
import com.op.android.utils.OPTextStyle;
import com.op.android.utils.OPUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ValidationListener so that any change in a validator's state calls
 * validationCouldChanged, which recomputes whether the buy button is enabled.
 */
public class OPCreditCardActivity extends AbstractOPResponseActivity implements ValidationListener {
    static final String TAG = OPCreditCardActivity.class.getName();

    private ImageView mCardIcon;

    private EditText mCardNumber;
    private EditText mExpiry;
    private EditText mCVC;
    private EditText mCardHolder;
    private CheckBox mRemember;
    private Button mBuyButton;
    private Context mContext;
    /**
     * The buy button stays disabled while this is false; it becomes true when a date is picked,
     * when fields are prefilled from pay data, or for POSTFINANCE, which has no expiry row.
     */
    private Boolean isExpiryDateOk = false;

    /**
     * Returned by getImageInvalidInput; onCreate gives it explicit 24 by 24 bounds before it is
     * handed out.
     */
    private Drawable imgIncorrect;
    
    /**
     * Working pay data: the buy button writes field values and the pay type into it, and web-flow
     * results overwrite its alias, number and expiry.
     */
    private OPPayData payData;
    /**
     * Clone taken in onCreate before any edit; every error path restores payData from a fresh
     * clone of it, and it supplies the original card number when the user has not edited that
     * field.
     */
    private OPPayData initialPayData;
    private OPCredentials credentials;
    /**
     * Stops repeated touch events on the expiry field from opening more than one date dialog; any
     * cancelled child result or a delivered date clears it again.
     */
    private boolean isDialogDateExpireStarted = false;

    /**
     * First server reply of the current attempt; follow-up tasks take their pay id from it,
     * mergeResponse fills gaps from it, and returnError marks it failed.
     */
    private OPServerResponse _response;
    private RelativeLayout root;
    private LinearLayout cardHolderLayout;
    private LinearLayout expiryLayout;
    private RelativeLayout layout_remember;
    private LinearLayout cardNumberLayout;
    private RelativeLayout orderLayout;
    private RelativeLayout logoLayout;

    private OPFontTextView tvPaymentId;

    private OPFontTextView textView2;
    private OPFontTextView textView3;
    private OPFontTextView card_holder_title;
    private OPFontTextView cardNumberTitle;
    private OPFontTextView textViewExpiry;
    private OPFontTextView labelCvc;

    private ImageButton cvcHelpButton;
    private ImageButton rememberHelpButton;

	/**
	 * True only while the CHECK_PAYMENT request that follows a 3-D Secure web flow is outstanding;
	 * each buy click resets it to false.
	 */
	private boolean isPaymentCheck3DSecure;

	/**
	 * Request codes for the two web flows, kept apart from code 1, which the expiry-date dialog
	 * uses.
	 */
	private final static int ACTIVITY_3D_SEC = 3245;
	private final static int ACTIVITY_WEB_AUTH = 3246;

    /**
     * Restores payData from the initial state so that the card fields and pay type written for the
     * failed request are dropped, then shows the error description in a dialog.
     */
    @Override
    public void setError(OPServerResponse response) {
    	Log.e(TAG, "response=" + response);
    	if (null == response) {
    		Log.d(TAG, "response == null");
    	}
    	if (null == response.getErrorStatus()) {
    		Log.e(TAG, "response.getErrorStatus() == null");
    	}
    	if (null == response.getErrorStatus().getErrorDescription(OPCreditCardActivity.this)) {
    		Log.e(TAG, "response.getErrorStatus().getErrorDescription(this) == null");
    	}
    	if (null == mContext) {
    		Log.e(TAG, "mContext == null");
    	}

    	
    	// Cloning again rather than reusing initialPayData keeps that object unchanged, so later
    	// resets still start from the original data.
    	resetPayData(OPUtils.clonePayData(this.initialPayData));
    	OPUtils.openDialog(response.getErrorStatus().getErrorDescription(OPCreditCardActivity.this), mContext);
    }

    /**
     * Routes a server reply by status: OK and the two authorization failures end the activity,
     * WEB_3D and WEB_AUTH open a web flow, and other failures reset the pay data and show a
     * dialog.
     */
    @Override
    public void setResponse(OPServerResponse response) {
    	// A 3-D Secure check reply can lack card details, so it is completed from the stored first
    	// reply, which stays as the reference; any other reply becomes the new reference for later
    	// follow-ups.
    	if (isPaymentCheck3DSecure) {
    		mergeResponse(response);
    	} else {
    		_response = response;
    	}

    	// The reply is returned to the caller under the key "RESPONSE" in a new intent.
    	if (response.getStatus() == OPActionStatus.OK) {
    		Bundle bundle = new Bundle();
        	bundle.putParcelable("RESPONSE", response);
            Intent data = new Intent();
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
            finish();
    	} else if (response.getStatus() == OPActionStatus.WEB_3D) {
    	    // The 3-D Secure page is passed only in base64-decoded form.
    	    Intent intent = new Intent(OPCreditCardActivity.this, OPWebflowActivity.class);
    	    intent.putExtra("HTML", OPUtils.decodeBase64(response.getHtmlAnswer()));
    	    startActivityForResult(intent, ACTIVITY_3D_SEC);
    	    
    	} else if (response.getStatus() == OPActionStatus.WEB_AUTH){
    	    // The web-auth flow receives the HTML both as received and base64-decoded, plus a mode
    	    // flag that sets it apart from the 3-D Secure flow.
    	    Intent intent = new Intent(OPCreditCardActivity.this, OPWebflowActivity.class);
    	    intent.putExtra("HTML", response.getHtmlAnswer());
    	    intent.putExtra("MODE_WEB_VIEW", "MODE_WEB_AUTH");
    	    intent.putExtra("HTML_DECODED", OPUtils.decodeBase64(response.getHtmlAnswer()));
    	    startActivityForResult(intent, ACTIVITY_WEB_AUTH);
    	} else if (response.getStatus() == OPActionStatus.FAILD) {
    		
    		// Refused or uncertain authorizations still finish with RESULT_OK and the reply
    		// attached to the activity's own launching intent, so the caller reads the outcome
    		// from the reply status.
    		if (response.getErrorStatus() == OPErrorAction.AUTHORIZATION_REFUSED ||
    				response.getErrorStatus() == OPErrorAction.AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN) {
    			Intent intent = getIntent();
    			OPUtils.addParcelableToIntent(intent, "RESPONSE", response);
    			setResult(RESULT_OK, intent);
    			finish();
    		} else {
    			Log.d(TAG, response.toString());
    			resetPayData(OPUtils.clonePayData(this.initialPayData));
    			OPUtils.openDialog(response.getErrorStatus().getErrorDescription(OPCreditCardActivity.this), mContext);
    		}
    	}
    }

    /**
     * Copies nine card and address fields from the stored first reply, each only where the new
     * reply has null, so values the new reply carries always win; status and error status are not
     * touched. Requires _response to be set, which the earlier WEB_3D reply does in setResponse.
     */
    private void mergeResponse(OPServerResponse response) {
        if(response.getActionType() == null) response.setActionType(_response.getActionType());
        if(response.getAddress() == null) response.setAddress(_response.getAddress());
        if(response.getAlias() == null) response.setAlias(_response.getAlias());
        if(response.getBrand() == null) response.setBrand(_response.getBrand());
        if(response.getCardHolder() == null) response.setCardHolder(_response.getCardHolder());
        if(response.getCity() == null) response.setCity(_response.getCity());
        if(response.getExpireDate() == null) response.setExpireDate(_response.getExpireDate());
        if(response.getPm() == null) response.setPm(_response.getPm());
        if(response.getZip() == null) response.setZip(_response.getZip());
		
    }

    /**
     * Builds the form from the intent's pay data; the order matters because visibility and
     * validators depend on the brand, and usePayData and the POSTFINANCE check run after the
     * generic setup to override it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout, ids, strings and drawables are all resolved by name at runtime through
        // OPUtils.getResId instead of generated R constants.
        setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT, "layout_credit_card"));

        mContext = this;
        imgIncorrect = mContext.getResources().getDrawable(OPUtils.getResId(this, OPUtils.resTypes.DRAWABLE, "op_incorrect"));
        imgIncorrect.setBounds(0,0,24,24);
        
        Intent intent = getIntent();
        payData = (OPPayData) intent.getParcelableExtra("PAY_DATA");
        // The clone is taken before resetPayData and before any user edit, so it reflects exactly
        // what the caller sent.
        this.initialPayData = OPUtils.clonePayData(payData);
        // Goes through resetPayData so that the alias state is recorded the same way as on later
        // error resets.
        resetPayData(payData);
        
        credentials = (OPCredentials) intent.getParcelableExtra("CREDENTIALS");
        Log.d(TAG, "incoming action:" + payData);
        
        mBuyButton = (Button) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "buy_button"));
        
        root = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "root"));
        cardHolderLayout = (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "ownerLayout"));
        expiryLayout= (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "expiryLayout"));
        cardNumberLayout = (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "cardNumberLayout"));
        layout_remember = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "layout_remember"));
        orderLayout = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "orderLayout"));
        logoLayout = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "logoLayout"));

        // Saving a new alias needs no Remember option and shows a save label; a payment shows the
        // pay label, the shortened amount and the currency, joined by single spaces.
        if (payData.getPayType() == OPPayType.NewAlias) {
        	layout_remember.setVisibility(View.GONE);
        	mBuyButton.setText(getString(OPUtils.getResId(this, OPUtils.resTypes.STRING, "btn_save")));
        } else {
        	mBuyButton.setText(getString(OPUtils.getResId(this, OPUtils.resTypes.STRING, "btn_pay"))
	        		+ " " + OPUtils.truncateValueShort(payData.getAmount()) + " " + payData.getCurrency());
        }

        mCardIcon = (ImageView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "card_icon"));
        
        tvPaymentId = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "tv_payment_id"));
        tvPaymentId.setText(payData.getOrderId());
        
        textView2 = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "textView2"));
        // Only MAESTRO and BCMC get the save_payment_card text for this label; other brands keep
        // the text from the layout.
        if ((payData.getCard().getBrand() == OPBrand.MAESTRO) || (payData.getCard().getBrand() == OPBrand.BCMC)) {
            textView2.setText(getString(OPUtils.getResId(this, OPUtils.resTypes.STRING, "save_payment_card")));
        }
        
        textView3 = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "textView3"));
        card_holder_title = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "card_holder_title"));
        cardNumberTitle = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "card_number_title"));
        textViewExpiry = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "textViewExpiry"));
        labelCvc = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "label_cvc"));

        mCardNumber = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "card_number"));
        // Card number length is capped at 20 characters for BCMC and MAESTRO and 16 otherwise,
        // while the validator accepts 1 to 25, so the filter is the tighter bound; POSTFINANCE
        // hides the row and registers no validator.
        if (payData.getCard().getBrand() != OPBrand.POSTFINANCE) {
            InputFilter[] filterArray = new InputFilter[1];
            if(payData.getCard().getBrand() == OPBrand.BCMC) {
                filterArray[0] = new InputFilter.LengthFilter(20);
                mCardNumber.setFilters(filterArray);
            } else if (payData.getCard().getBrand() == OPBrand.MAESTRO) {
                filterArray[0] = new InputFilter.LengthFilter(20);
                mCardNumber.setFilters(filterArray);
            } else {
                filterArray[0] = new InputFilter.LengthFilter(16);
                mCardNumber.setFilters(filterArray);
            }
            addValidator(mCardNumber, new StringLengthValidator(this, 1, 25));
            // The watcher lets cardNumberChanged tell later whether the user edited a prefilled
            // number.
            setUserChangedCardNumberWatcher(mCardNumber, new UserChangeWatcher());
        } else {
            cardNumberLayout.setVisibility(View.GONE);
        }

        mExpiry = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "expiry_date"));
        // The expiry field is filled only through the date dialog, launched with request code 1;
        // returning false lets the touch still reach the field.
        mExpiry.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!isDialogDateExpireStarted) {
					isDialogDateExpireStarted = true;
					startActivityForResult(new Intent(getApplicationContext(), OPDialogDateExpire.class),1);
					return false;
				}
				return false;
			}
		});

        mCVC = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "cvc"));
        // CVC row is hidden for POSTFINANCE and BCMC; MAESTRO shows it without a validator, so it
        // may stay empty, and other brands must enter 3 or 4 characters.
        if (payData.getCard().getBrand() != OPBrand.POSTFINANCE) {
            if (cvcIsHidden()) {
            	View cvcLayout = findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "linear_cvc"));
            	cvcLayout.setVisibility(View.GONE);
            } else {
            	if (cvcIsMandatory()) {
            		addValidator(mCVC, new StringLengthValidator(this, 3, 4));
            	}
            }
        } else {
        	View cvcLayout = findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "linear_cvc"));
        	cvcLayout.setVisibility(View.GONE);
        }

        mCardHolder = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "card_holder"));
        // Card holder must have 1 to 50 characters except for POSTFINANCE, whose holder row is
        // hidden further down.
        if (payData.getCard().getBrand() != OPBrand.POSTFINANCE) {
            addValidator(mCardHolder, new StringLengthValidator(this, 1, 50));
        }

        cvcHelpButton = (ImageButton) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "info_cvc"));
        // Opens a cancelable help dialog explaining the CVC; its OK button only dismisses it.
        cvcHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(OPCreditCardActivity.this);
				dialog.setContentView(OPUtils.getResId(mContext, OPUtils.resTypes.LAYOUT, "dialog_cvc_info"));
		        dialog.setTitle(getString(OPUtils.getResId(mContext, OPUtils.resTypes.STRING, "help")));
		        dialog.setCancelable(true);
		        Button button = (Button) dialog.findViewById(OPUtils.getResId(mContext, OPUtils.resTypes.ID, "btn_cvc_ok"));
		        button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		        dialog.show();
			}
		});
        
        rememberHelpButton = (ImageButton) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "info_remember"));
        // Same pattern as the CVC help, using the save-alias help layout.
        rememberHelpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(OPCreditCardActivity.this);
				dialog.setContentView(OPUtils.getResId(mContext, OPUtils.resTypes.LAYOUT, "dialog_save_alias"));
		        dialog.setTitle(getString(OPUtils.getResId(mContext, OPUtils.resTypes.STRING, "help")));
		        dialog.setCancelable(true);
		        Button button = (Button) dialog.findViewById(OPUtils.getResId(mContext, OPUtils.resTypes.ID, "btn_save_ok"));
		        button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		        dialog.show();
			}
		});

        mRemember = (CheckBox) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "remember"));

        mCardIcon.setImageDrawable(OPCardUtils.getBrandLogo(payData.getCard().getBrand(), this));

        // Writes the form into the card of payData, picks the pay type and starts the request; the
        // reply arrives later in setResponse or setError.
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OPCardPrototype maskedCard = payData.getCard();

                // When the user left the prefilled number untouched, the number originally
                // received is sent instead of the field text.
                if (cardNumberChanged()) {
                	maskedCard.setCardNumber(getTextOrEmptyString(mCardNumber));
                } else {
            		maskedCard.setCardNumber(initialPayData.getCard().getCardNumber());
                }

                // The separator added for display is stripped; for example, with a separator of
                // "/", "05/2027" is sent as "052027".
                maskedCard.setExpiryDate(removeSplashChar(getTextOrEmptyString(mExpiry)));
                maskedCard.setCVC(getTextOrEmptyString(mCVC));
                maskedCard.setCardHolder(getTextOrEmptyString(mCardHolder));

                // The pay type comes from getPaymentTypeForRequest, based on the current pay data
                // and the Remember checkbox.
                payData.setPayType(getPaymentTypeForRequest(payData, mRemember.isChecked()));
                
                // Cleared so the reply to this new request replaces _response instead of being
                // merged into the previous one.
                isPaymentCheck3DSecure = false;

                payData.setCard(maskedCard);

                OPProgressTask task = new OPProgressTask(OPCreditCardActivity.this, payData, credentials, mContext);
                
                // Only alias payments tell the task whether the card number was edited.
                if (isPaymentWithAlias()) {
                	task.setCardNumberChanged(cardNumberChanged());
                }
                
                task.execute();
            }
        });

        // When usePayData is true, the form is prefilled from the incoming data and the Remember
        // row is hidden.
        if (usePayData()) {
        	layout_remember.setVisibility(View.GONE);
            fillEditFields(payData);
        }
        
        // POSTFINANCE has no number, holder, expiry or Remember input here; marking the expiry as
        // done leaves validatorsOk alone to decide the button state.
        if ( getSelectedBrand() == OPBrand.POSTFINANCE) {
        	this.cardNumberLayout.setVisibility(View.GONE);
        	this.cardHolderLayout.setVisibility(View.GONE);
        	this.expiryLayout.setVisibility(View.GONE);
        	this.layout_remember.setVisibility(View.GONE);
            this.isExpiryDateOk = true;
        }

        // Sets the initial button state once every validator is registered and prefilling is done;
        // the visual scheme needs the view fields found above.
        updateBuyButton();
        setVisualScheme(intent);
        // Recreated while a web flow is up: its result needs the pay data and first response.
        if (savedInstanceState != null) {
            // Restored after the view setup, so the form is built from the intent while payData
            // and _response resume from the saved state.
            payData = savedInstanceState.getParcelable("PAY_DATA");
            _response = savedInstanceState.getParcelable("RESPONSE");
        }
    }

    /**
     * Saves exactly the two values that onCreate reads back from savedInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("PAY_DATA", payData);
        outState.putParcelable("RESPONSE", _response);
    }

    /**
     * Every replacement of payData goes through here so the alias state is saved along with it.
     */
    private void resetPayData(OPPayData payData) {
    	this.payData = payData;
    	savePaymentAliasState(payData);
    }
    
	/**
	 * Returns the trimmed text, or "" when the field or its text is null, so callers never receive
	 * null.
	 */
	private String getTextOrEmptyString(EditText etText) {
		String retval = "";
		if(etText != null && (etText.getText() != null)) {
			retval = etText.getText().toString().trim();
		}
		return retval;
	}

	/**
	 * BCMC is the only brand whose CVC row is hidden.
	 */
	private boolean cvcIsHidden() {
		return getSelectedBrand() == OPBrand.BCMC;
	}

	/**
	 * MAESTRO is the only brand whose CVC is optional.
	 */
	private boolean cvcIsMandatory() {
		return (getSelectedBrand() != OPBrand.MAESTRO);
	}
	
	/**
	 * Enabled only when every registered validator passes and an expiry is set; the red or grey
	 * background mirrors the enabled state.
	 */
	protected void updateBuyButton() {
		if (validatorsOk() && this.isExpiryDateOk)  {
			mBuyButton.setEnabled(true);
		    mBuyButton.setBackgroundResource(OPUtils.getResId(this, OPUtils.resTypes.DRAWABLE, "button_red"));
		} else {
		    mBuyButton.setEnabled(false);
		    mBuyButton.setBackgroundResource(OPUtils.getResId(this, OPUtils.resTypes.DRAWABLE, "button_grey"));
		}
	}
    
    /**
     * A cancelled result from any child, web flows included, clears the date-dialog flag; OK
     * results are routed by request code, and any code other than the two web flows is treated as
     * the date dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(resultCode == RESULT_CANCELED) {
    		isDialogDateExpireStarted = false;

    	} else if (resultCode == RESULT_OK) {
    		if (requestCode == ACTIVITY_3D_SEC) {
    			process3DSecWorkflowResult(data);
    			
    		} else if (requestCode == ACTIVITY_WEB_AUTH) {
    			processWebAuthResult(data);
    			
    		} else {
    			// Missing month or year extras read as 0.
    			int month = data.getIntExtra("INTENT_MONTH", 0);
    			int year = data.getIntExtra("INTENT_YEAR", 0);
    			updateDisplay(month, year);
    			updateBuyButton();
    			isDialogDateExpireStarted = false;
    		}
    	}
	}

	/**
	 * Handles the web-auth result: a declined flow or a non-OK STATUS reports a refusal; otherwise
	 * the returned alias either finishes a POSTFINANCE alias creation or funds a follow-up payment
	 * with alias.
	 */
	private void processWebAuthResult(Intent data) {
		OPWebflowResultWrapper.OPWebflowResult result_3d_sec = ((OPWebflowResultWrapper) data.getSerializableExtra("RESULT_3D_SEC")).getResult();
		if(result_3d_sec == OPWebflowResultWrapper.OPWebflowResult.DECLINED) {
			returnError(OPErrorAction.AUTHORIZATION_REFUSED);
			return;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, String> params = (HashMap<String, String>)data.getSerializableExtra("RESULT_WEB_AUTH");
		OPActionStatus actionStatus = null;
		try {
			// A missing or non-numeric STATUS makes parseInt or the lookup throw, and the catch
			// turns that into FAILD, which is then reported as a refusal.
			actionStatus = OPActionStatus.getActionStatus(Integer.parseInt(params.get("STATUS")), OPPayType.NewAlias);
		}catch (Exception e) {
			actionStatus = OPActionStatus.FAILD;
		}
		if(actionStatus != OPActionStatus.OK) {
			returnError(OPErrorAction.AUTHORIZATION_REFUSED);
				 
		} else if(payData.getCard().getBrand() == OPBrand.POSTFINANCE && payData.getInitialPayType() == OPPayType.NewAlias) {
            // For POSTFINANCE alias creation no further request is made; a reply is built from the
            // web parameters and returned to the caller directly.
            OPServerResponse response = new OPServerResponse(
                    OPActionStatus.OK,
                    OPPayType.NewAlias,
                    OPUtils.urlDecode(params.get("ALIAS"), null),
                    payData.getCard().getBrand(),
                    OPUtils.urlDecode(params.get("CARDNO"), null),
                    null,
                    params.get("ED")
                    );

        	Bundle bundle = new Bundle();
        	bundle.putParcelable("RESPONSE", response);
            Intent retval = new Intent();
            retval.putExtras(bundle);
            setResult(RESULT_OK, retval);
            finish();
		
        } else {
			// The card details returned by the web flow replace those in payData, and the task
			// reuses the pay id of the stored first reply.
			payData.setPayType(OPPayType.PaymentWithAlias);
	        payData.getCard().setAlias(OPUtils.urlDecode(params.get("ALIAS"), null));
	        payData.getCard().setCardNumber(OPUtils.urlDecode(params.get("CARDNO"), null));
	        payData.getCard().setExpiryDate(params.get("ED"));
			OPProgressTask task = new OPProgressTask(this, payData, _response.getPayId(), credentials, mContext);
			// Except for POSTFINANCE, the task is told to check the pay method and whether the
			// card number was edited.
			if (getSelectedBrand() != OPBrand.POSTFINANCE) {
				task.setPayMethodNeedsCheck(true);
                task.setCardNumberChanged(cardNumberChanged());
			}
			task.execute();

		}
	}

	/**
	 * Clears the stored 3-D Secure page, then either reports a refusal or, for any other result,
	 * sends a CHECK_PAYMENT request whose reply setResponse merges with the stored first reply.
	 */
	private void process3DSecWorkflowResult(Intent data) {
		_response.setHtmlAnswer(null);

		OPWebflowResultWrapper.OPWebflowResult result_3d_sec = ((OPWebflowResultWrapper) data.getSerializableExtra("RESULT_3D_SEC")).getResult();
		switch (result_3d_sec) {
		case DECLINED: 
			returnError(OPErrorAction.AUTHORIZATION_REFUSED);
			break;
			
		default:
			this.isPaymentCheck3DSecure = true;
			OPProgressTask task = new OPProgressTask(this, payData, _response.getPayId(), credentials, mContext);
			task.setRequestType(OPProgressTask.RequestType.CHECK_PAYMENT);
			task.setCardNumberChanged(cardNumberChanged());
			task.execute();
			break;
		}
	}

	/**
	 * Marks the stored reply as failed with the given error and shows its description; the
	 * activity neither finishes nor sets a result here.
	 */
	private void returnError(OPErrorAction error) {
		this._response.setStatus(OPActionStatus.FAILD);
		this._response.setErrorStatus(error);
		OPUtils.openDialog(_response.getErrorStatus().getErrorDescription(mContext), mContext);
	}
	
	/**
	 * Shows getFullMonth(month), the separator and the year, and marks the expiry as done for
	 * updateBuyButton.
	 */
	private void updateDisplay(int month, int year) {
		mExpiry.setText(new StringBuilder().append(OPCardUtils.getFullMonth(month)).append(getSplashChar()).append(year));
		isExpiryDateOk = true;
		
	}
	
	/**
	 * The separator comes from the splash_char string resource, so display and removeSplashChar
	 * always agree.
	 */
	private String getSplashChar() {
		return getString(OPUtils.getResId(this, OPUtils.resTypes.STRING, "splash_char"));
	}
	
	/**
	 * Removes every occurrence of the separator.
	 */
	private String removeSplashChar(String aString) {
		return aString.replace(getSplashChar(), "");
	}
	
    /**
     * Applies optional styling from the launching intent: a background image URI takes precedence
     * over a background colour, a colour of 0 means none, and label and input styles come as
     * OPTextStyle extras.
     */
    private void setVisualScheme(final Intent visual) {
    	
    	if(!TextUtils.isEmpty(visual.getStringExtra("background_bitmap"))) {
			Uri selectedImage =  Uri.parse(visual.getStringExtra("background_bitmap"));
			InputStream imageStream = null;
			try {
				imageStream = this.getContentResolver().openInputStream(selectedImage);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bg = BitmapFactory.decodeStream(imageStream);
			OPUtils.closeStream(imageStream);
			// The background changes only when decoding produced a bitmap.
			if(bg != null)
				root.setBackgroundDrawable(new BitmapDrawable(bg));
		} else if (visual.getIntExtra("background_color", 0) != 0) {
			root.setBackgroundColor(visual.getIntExtra("background_color", 0));
		}
    	boolean pmIsPostFinance = payData.getCard().getBrand() == OPBrand.POSTFINANCE;
    	this.setRowsBackgroundColor(visual, pmIsPostFinance);
	   
	    // card_text_style applies size, colour, shadow, typeface and bold or italic to the seven
	    // labels.
	    if(visual.getExtras().get("card_text_style") != null) {
	    	OPTextStyle style = (OPTextStyle) visual.getExtras().get("card_text_style");
						
			tvPaymentId.setTextSize(style.getTextSize());
			tvPaymentId.setTextColor(style.getColor());
			
			textView2.setTextSize(style.getTextSize());
			textView2.setTextColor(style.getColor());
			
			textView3.setTextSize(style.getTextSize());
			textView3.setTextColor(style.getColor());
			
			card_holder_title.setTextSize(style.getTextSize());
			card_holder_title.setTextColor(style.getColor());
			
			cardNumberTitle.setTextSize(style.getTextSize());
			cardNumberTitle.setTextColor(style.getColor());
			
			textViewExpiry.setTextSize(style.getTextSize());
			textViewExpiry.setTextColor(style.getColor());
			
			labelCvc.setTextSize(style.getTextSize());
			labelCvc.setTextColor(style.getColor());
			
			if(style.isShadow()) {
				tvPaymentId.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				textView2.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				textView3.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				card_holder_title.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				cardNumberTitle.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				textViewExpiry.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				labelCvc.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
			}
			
			if(!TextUtils.isEmpty(style.getTypeface())) {
				tvPaymentId.setTypeface(style.getTypeface());
				textView2.setTypeface(style.getTypeface());
				textView3.setTypeface(style.getTypeface());
				card_holder_title.setTypeface(style.getTypeface());
				cardNumberTitle.setTypeface(style.getTypeface());
				textViewExpiry.setTypeface(style.getTypeface());
				labelCvc.setTypeface(style.getTypeface());
			}
			
			// Each label takes tvPaymentId's typeface, already restyled, as its base for the bold
			// or italic style.
			if(style.isBold() && style.isItalic()) {
				tvPaymentId.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD_ITALIC);
				textView2.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD_ITALIC);
				textView3.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD_ITALIC);
				card_holder_title.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD_ITALIC);
				cardNumberTitle.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD_ITALIC);
				textViewExpiry.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD_ITALIC);
				labelCvc.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD_ITALIC);
			} else if(style.isBold()){
				tvPaymentId.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD);
				textView2.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD);
				textView3.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD);
				card_holder_title.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD);
				cardNumberTitle.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD);
				textViewExpiry.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD);
				labelCvc.setTypeface(tvPaymentId.getTypeface(), Typeface.BOLD);
			} else if(style.isItalic()) {
				tvPaymentId.setTypeface(tvPaymentId.getTypeface(), Typeface.ITALIC);
				textView2.setTypeface(tvPaymentId.getTypeface(), Typeface.ITALIC);
				textView3.setTypeface(tvPaymentId.getTypeface(), Typeface.ITALIC);
				card_holder_title.setTypeface(tvPaymentId.getTypeface(), Typeface.ITALIC);
				cardNumberTitle.setTypeface(tvPaymentId.getTypeface(), Typeface.ITALIC);
				textViewExpiry.setTypeface(tvPaymentId.getTypeface(), Typeface.ITALIC);
				labelCvc.setTypeface(tvPaymentId.getTypeface(), Typeface.ITALIC);
			}
	    }
	    
	    // edit_text_style applies to the four input fields; the typeface is loaded by name through
	    // readFont, and with no name null is passed, which makes setTypeface use the default
	    // family in the chosen style.
	    if(visual.getExtras().get("edit_text_style") != null) {
	    	OPTextStyle style = (OPTextStyle) visual.getExtras().get("edit_text_style");
			
			mCardHolder.setTextSize(style.getTextSize());
			mCardHolder.setTextColor(style.getColor());
			
			mCardNumber.setTextSize(style.getTextSize());
			mCardNumber.setTextColor(style.getColor());
			
			mExpiry.setTextSize(style.getTextSize());
			mExpiry.setTextColor(style.getColor());
			
			mCVC.setTextSize(style.getTextSize());
			mCVC.setTextColor(style.getColor());
			
			if(style.isShadow()) {
				mCardHolder.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				mCardNumber.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				mExpiry.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
				mCVC.setShadowLayer(1, style.getDx_shadow(), style.getDy_shadow(), Color.BLACK);
			}
			
			Typeface typeface = TextUtils.isEmpty(style.getTypeface()) ? null : OPFontTextView.readFont(this, style.getTypeface());
			// NORMAL is used when neither bold nor italic is set, so the style is always applied
			// explicitly.
			int bold_or_italic = Typeface.NORMAL;
			if(style.isBold() && style.isItalic()) {
				bold_or_italic = Typeface.BOLD_ITALIC;
			} else if(style.isBold()){
				bold_or_italic = Typeface.BOLD;
			} else if(style.isItalic()) {
				bold_or_italic = Typeface.ITALIC;
			}
			
			mCardHolder.setTypeface(typeface, bold_or_italic);
			mCardNumber.setTypeface(typeface, bold_or_italic);
			mExpiry.setTypeface(typeface, bold_or_italic);
			mCVC.setTypeface(typeface, bold_or_italic);
	    }
    }
	
	/**
	 * Builds the row list in screen order for alternating colours; the card number row is left out
	 * for POSTFINANCE and the Remember row when usePayData is true.
	 */
	private void setRowsBackgroundColor(final Intent visual, boolean pmIsPostFinance) {
		List<ViewGroup> rows = new ArrayList<ViewGroup>();

		rows.add(logoLayout);
		rows.add(cardHolderLayout);
		if(!pmIsPostFinance) {
			rows.add(cardNumberLayout);
		}
		rows.add(expiryLayout);
		if(!usePayData()) {
			rows.add(layout_remember);
		}
		rows.add(orderLayout);
		this.setRowsBackgroundColor(visual, rows);
	}
	
	/**
	 * Counting from 1, odd positions get odd_color and even positions get even_color, and a colour
	 * of 0 leaves the row as it is; for example, logo, holder, number, expiry and order rows come
	 * out odd, even, odd, even, odd.
	 */
	private void setRowsBackgroundColor(final Intent visual, List<ViewGroup> rows) {
		int evenColor = visual.getIntExtra("even_color", 0);
		int oddColor = visual.getIntExtra("odd_color", 0);
		int n = 0;
		for (ViewGroup vg : rows) {
			n++;
			if(n % 2  != 0) {
				if(oddColor != 0)
					vg.setBackgroundColor(oddColor);
			}
			if((n % 2) == 0) {
				if(evenColor != 0)
					vg.setBackgroundColor(evenColor);
			}
		}
	}

	/**
	 * Callback from the validators; the button state is recomputed from scratch each time.
	 */
	@Override
	public void validationCouldChanged() {
		this.updateBuyButton();
	}

	@Override
	protected Drawable getImageInvalidInput() {
		return imgIncorrect;
	}
	/**
	 * Prefills holder, number and expiry from the pay data; the expiry counts as done whenever the
	 * field exists, whatever date it holds.
	 */
	private void fillEditFields(OPPayData pdata) {
		fillEditField(mCardHolder, pdata.getCard().getCardHolder());
		fillEditFieldCardNumber(mCardNumber, pdata.getCard().getCardNumber()); 
		fillEditField(mExpiry, addSlash(pdata.getCard().getExpiryDate()));
		if(mExpiry != null)
			this.isExpiryDateOk = true;
	}
	private void fillEditField(EditText field, String text) {
		if(field != null)
			field.setText(text);
	}
	
	/**
	 * After filling, the watcher records the text as its baseline, so the prefilled number does
	 * not count as a user change.
	 */
	private void fillEditFieldCardNumber(EditText field, String text) {
		fillEditField(field, text);
		if(getUserChangedCardNumberWatcher() != null) {
			getUserChangedCardNumberWatcher().setInitialText(field.getText());
		}
	}
	/**
	 * With prefilled pay data, Back returns RESULT_CANCELED together with the launching intent;
	 * otherwise the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (usePayData() && keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns null or a value with fewer than 4 characters after trimming unchanged; otherwise
	 * inserts "/" after the first two characters, so "0527" becomes "05/27".
	 */
	private String addSlash(String expiryDate) {
		if(expiryDate == null || expiryDate.trim().length() < 4) 
			return expiryDate;
		return new StringBuffer(expiryDate).insert(2, "/").toString();
	}
	/**
	 * Always false for POSTFINANCE, and any exception from userChangedCardNumber is treated as
	 * unchanged.
	 */
	private boolean cardNumberChanged() { 
		boolean retval = false;
		if (getSelectedBrand() != OPBrand.POSTFINANCE) {
			try {
				retval = userChangedCardNumber();
			} catch (Exception e) { }
		}
    	return retval;
	}
}
