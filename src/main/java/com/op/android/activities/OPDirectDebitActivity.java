/*
 * Shows a direct-debit entry form that collects the account owner, account number and city, plus
 * bank code, address and zip for every card type except DebitCardNL, and sends the pay data
 * through an OPProgressTask when the buy button is pressed. The server reply arrives in
 * setResponse or setError. These either finish the activity with a result, open a web flow for 3D
 * authentication, or restore the pay data from initialPayData and show the error. Validators
 * registered in onCreate drive the buy button state through validationCouldChanged. Intent extras
 * supply the pay data, the credentials and the optional colours, background image and text styles.
 */
package com.op.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.op.android.activities.validation.StringLengthValidator;
import com.op.android.activities.validation.ValidationListener;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCardType;
import com.op.android.card.OPCardUtils;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPActionStatus;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPProgressTask;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPTextStyle;
import com.op.android.utils.OPUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class OPDirectDebitActivity extends AbstractOPResponseActivity implements ValidationListener {
    private static final String TAG = OPDirectDebitActivity.class.getName();

    private Context mContext;
    Drawable imgIncorrect;
    /**
     * Working copy that the buy click edits in place and hands to the request task.
     */
    private OPPayData payData;
    /**
     * Clone taken in onCreate before any edit; it restores payData after errors and is the
     * baseline for cardNumberChanged.
     */
    private OPPayData initialPayData; // payData initial
    private OPCredentials credentials;

    /**
     * etBlz, etAddress and etZip stay null for DebitCardNL, so every use either checks for null or
     * sits behind the same payment type check.
     */
    private EditText etAccountOwner, etBankAccount, etBlz, etAddress, etZip, etCity;
    private OPFontTextView tvPaymentId;
    private Button mBuyButton;
    private ImageButton rememberHelpButton;
    private ImageView mCardIcon;
    private CheckBox mRemember;
    private LinearLayout layoutBlz, layoutAdr, layoutZip, ownerLayout, accountLayout, cityLayout;
    private RelativeLayout logoLayout, rememberLayout, orderLayout, root;

    // Labels
    private OPFontTextView cardHolderTitle, accountTitle, blzTitle, labelAddress, labelCity, labelZip,
            textView2, textView3;

    @Override
    public void setError(OPServerResponse serverResponse) {
        // Resets to a fresh clone rather than initialPayData itself, so later edits never touch
        // the unedited original.
        resetPayData(OPUtils.clonePayData(initialPayData));
        OPUtils.openDialog(serverResponse.getErrorStatus().getErrorDescription(this), mContext);
    }

    @Override
    public void setResponse(final OPServerResponse serverResponse) {
        // Statuses are tried in order: OK, then WEB_3D, then the two authorization errors, then
        // every other error.
        if (serverResponse.getStatus() == OPActionStatus.OK) { // status OK
            final Bundle bundle = new Bundle();
            bundle.putParcelable("RESPONSE", serverResponse);
            Intent data = new Intent();
            data.putExtras(bundle);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (serverResponse.getStatus() == OPActionStatus.WEB_3D) { // status 3D
            Intent i = new Intent(OPDirectDebitActivity.this, OPWebflowActivity.class);
            // The HTML answer is Base64-decoded and shown by OPWebflowActivity, started with
            // request code 1.
            i.putExtra("HTML", OPUtils.decodeBase64(serverResponse.getHtmlAnswer()));
            startActivityForResult(i, 1);
        } else if (serverResponse.getErrorStatus() == OPErrorAction.AUTHORIZATION_REFUSED
                || serverResponse.getErrorStatus() == OPErrorAction.AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN) {
            // Refused or uncertain authorizations still finish with RESULT_OK, but they reuse the
            // launching intent, so the caller gets its own extras plus RESPONSE.
            final Intent intent = getIntent();
            OPUtils.addParcelableToIntent(intent, "RESPONSE", serverResponse);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else { // error status
            Log.d(TAG, serverResponse.toString());
            // Undoes the pay type and card edits made by the buy click, so the user can correct
            // the form and retry from the launched values.
            resetPayData(OPUtils.clonePayData(initialPayData));
            OPUtils.openDialog(serverResponse.getErrorStatus().getErrorDescription(this), mContext);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT, "layout_direct_debit"));
        mContext = this;

        final Intent intent = getIntent();
        payData = intent.getParcelableExtra("PAY_DATA");
        // Cloned before resetPayData and before any field is read back, so the copy holds the
        // values exactly as launched.
        initialPayData = OPUtils.clonePayData(payData);

        resetPayData(payData);
        credentials = intent.getParcelableExtra("CREDENTIALS");

        imgIncorrect = getResources().getDrawable(OPUtils.getResId(this, OPUtils.resTypes.DRAWABLE, "op_incorrect"));
        // Gives the marker a 24 by 24 pixel size; getImageInvalidInput hands this drawable out for
        // invalid input.
        imgIncorrect.setBounds(0, 0, 24, 24);

        layoutBlz = (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "layout_blz"));
        layoutAdr = (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "layout_adrress"));
        layoutZip = (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "layout_zip"));
        ownerLayout = (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "ownerLayout"));
        accountLayout = (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "accountLayout"));
        cityLayout = (LinearLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "cityLayout"));
        logoLayout = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "logoLayout"));
        rememberLayout = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "layout_remember"));
        orderLayout = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "orderLayout"));
        root = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "root"));

        cardHolderTitle = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "card_holder_title"));
        accountTitle = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "account_title"));
        blzTitle = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "blz_title"));
        labelAddress = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "label_address"));
        labelCity = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "label_city"));
        labelZip = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "label_zip"));
        textView2 = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "textView2"));
        textView3 = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "textView3"));


        etAccountOwner = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "card_holder"));
        addValidator(etAccountOwner, new StringLengthValidator(this, 1, 50));

        etBankAccount = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "bank_accaunt"));
        // The upper bound depends on the card type, for example 11 for DebitCardAT and 10 for
        // DebitCardDE or DebitCardNL.
        addValidator(etBankAccount, new StringLengthValidator(this, 1, getMaxLengthAccount(payData)));

        etCity = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "city"));
        addValidator(etCity, new StringLengthValidator(this, 1, 50));

        // Dutch cards need only owner, account and city, so the other three fields are never bound
        // or validated and their rows are hidden.
        if (payData.getCard().getPaymentType() != OPCardType.DebitCardNL) {

            etBlz = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "blz"));
            // getMaxLengthBlz gives 8 for DebitCardDE and 5 for DebitCardAT.
            addValidator(etBlz, new StringLengthValidator(this, 1, getMaxLengthBlz(payData)));

            etAddress = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "adress"));
            addValidator(etAddress, new StringLengthValidator(this, 1, 50));

            etZip = (EditText) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "zip"));
            addValidator(etZip, new StringLengthValidator(this, 1, 50));
        } else {
            layoutBlz.setVisibility(View.GONE);
            layoutAdr.setVisibility(View.GONE);
            layoutZip.setVisibility(View.GONE);
        }

        mBuyButton = (Button) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "buy_button"));
        // Saving a new alias charges nothing, so the remember row is hidden and the button shows
        // the save label without an amount.
        if (payData.getPayType() == OPPayType.NewAlias) {
            rememberLayout.setVisibility(View.GONE);
            mBuyButton.setText(getString(OPUtils.getResId(this, OPUtils.resTypes.STRING, "btn_save")));
        } else {
            // Label text, shortened amount and currency are joined with single spaces.
            mBuyButton.setText(getString(OPUtils.getResId(this, OPUtils.resTypes.STRING, "btn_pay")) + " "
                    + OPUtils.truncateValueShort(payData.getAmount()) + " " + payData.getCurrency());
        }
        mCardIcon = (ImageView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "card_icon"));
        mCardIcon.setImageDrawable(OPCardUtils.getBrandLogo(payData.getCard().getBrand(), this));

        mRemember = (CheckBox) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "remember"));

        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Compares the typed account and bank code with initialPayData. The result is only
                // passed on for alias payments.
                boolean cardNumberChanged = cardNumberChanged();
                OPCardPrototype card = payData.getCard();

                card.setCardHolder(etAccountOwner.getText().toString().trim());
                // Only the account part is stored as card number; the bank code goes into its own
                // field, unlike prefilled data, which is split from one combined number.
                card.setCardNumber(etBankAccount.getText().toString().trim());
                card.setCity(etCity.getText().toString().trim());
                // Same condition as in onCreate, so the null fields of Dutch cards are never read.
                if (payData.getCard().getPaymentType() != OPCardType.DebitCardNL) {
                    card.setBlz(etBlz.getText().toString().trim());
                    card.setAddress(etAddress.getText().toString());
                    card.setZip(etZip.getText().toString().trim());
                }

                // The pay type is recomputed on every click from the current pay data and the
                // remember checkbox.
                payData.setPayType(getPaymentTypeForRequest(payData, mRemember.isChecked()));
                payData.setCard(card);
                final OPProgressTask task = new OPProgressTask(OPDirectDebitActivity.this, payData, credentials,
                        mContext);
                if (isPaymentWithAlias()) {
                    task.setCardNumberChanged(cardNumberChanged);
                }
                task.execute();
            }
        });

        rememberHelpButton = (ImageButton) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "info_remember"));
        rememberHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(OPDirectDebitActivity.this);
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

        // In this mode the form is prefilled from payData and the remember option is hidden; the
        // back key then cancels, see onKeyDown.
        if (usePayData()) {
            rememberLayout.setVisibility(View.GONE);
            fillEditFields(payData);
        }
        tvPaymentId = (OPFontTextView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "tv_payment_id"));
        tvPaymentId.setText(payData.getOrderId());

        // Runs after prefilling, so the initial enabled state reflects the loaded values.
        updateBuyButton();
        setVisualScheme(intent);
    }

    private void resetPayData(OPPayData payData) {
        this.payData = payData;
        // Every replacement of payData also records its alias state, which is why the field is
        // never assigned directly.
        savePaymentAliasState(payData);
    }

    /**
     * Returns 0 for card types other than DebitCardDE and DebitCardAT.
     */
    private int getMaxLengthBlz(OPPayData payData) {
        if (payData.getCard().getPaymentType() == OPCardType.DebitCardDE) {
            return 8;
        }
        if (payData.getCard().getPaymentType() == OPCardType.DebitCardAT) {
            return 5;
        }
        return 0;
    }

    /**
     * Returns 0 for card types other than the three debit card types named here.
     */
    private int getMaxLengthAccount(OPPayData payData) {
        if (payData.getCard().getPaymentType() == OPCardType.DebitCardNL) {
            return 10;
        }
        if (payData.getCard().getPaymentType() == OPCardType.DebitCardDE) {
            return 10;
        }
        if (payData.getCard().getPaymentType() == OPCardType.DebitCardAT) {
            return 11;
        }
        return 0;
    }

    protected void updateBuyButton() {
        // Enabled with the red background only while all registered validators pass; otherwise it
        // is disabled and grey.
        if (validatorsOk()) {
            mBuyButton.setEnabled(true);
            mBuyButton.setBackgroundResource(OPUtils.getResId(this, OPUtils.resTypes.DRAWABLE, "button_red"));
        } else {
            mBuyButton.setEnabled(false);
            mBuyButton.setBackgroundResource(OPUtils.getResId(this, OPUtils.resTypes.DRAWABLE, "button_grey"));
        }
    }

    private void setVisualScheme(Intent visual) {

        // A background image URI takes precedence, and the background colour is only read when no
        // image string is given.
        if (!TextUtils.isEmpty(visual.getStringExtra("background_bitmap"))) {
            Uri selectedImage = Uri.parse(visual.getStringExtra("background_bitmap"));
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(selectedImage);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The stream is closed right after decoding, and the background is only replaced when
            // decoding produced a bitmap.
            Bitmap bg = BitmapFactory.decodeStream(imageStream);
            OPUtils.closeStream(imageStream);
            if (bg != null) root.setBackgroundDrawable(new BitmapDrawable(bg));
        } else if (visual.getIntExtra("background_color", 0) != 0)
            root.setBackgroundColor(visual.getIntExtra("background_color", 0));
        // A value of 0 means not supplied, so these extras cannot apply a colour whose int value
        // is 0.
        if (visual.getIntExtra("even_color", 0) != 0) {
            ownerLayout.setBackgroundColor(visual.getIntExtra("even_color", 0));
            layoutBlz.setBackgroundColor(visual.getIntExtra("even_color", 0));
            cityLayout.setBackgroundColor(visual.getIntExtra("even_color", 0));
            orderLayout.setBackgroundColor(visual.getIntExtra("even_color", 0));
        }
        if (visual.getIntExtra("odd_color", 0) != 0) {
            logoLayout.setBackgroundColor(visual.getIntExtra("odd_color", 0));
            accountLayout.setBackgroundColor(visual.getIntExtra("odd_color", 0));
            layoutAdr.setBackgroundColor(visual.getIntExtra("odd_color", 0));
            layoutZip.setBackgroundColor(visual.getIntExtra("odd_color", 0));

            rememberLayout.setBackgroundColor(visual.getIntExtra("odd_color", 0));
        }
        // Placed after the even colour block, so in prefilled mode orderLayout ends up with the
        // odd colour.
        if (usePayData()) {
            orderLayout.setBackgroundColor(visual.getIntExtra("odd_color", 0));
        }

        // Label styles apply to the static titles; the edit styles below apply to the input
        // fields, skipping those left null for Dutch cards.
        if (visual.getExtras().get("card_text_style") != null) {
            OPTextStyle textStyle = (OPTextStyle) visual.getExtras().get("card_text_style");
            setTextStyle(tvPaymentId, textStyle);
            setTextStyle(cardHolderTitle, textStyle);
            setTextStyle(accountTitle, textStyle);
            setTextStyle(blzTitle, textStyle);
            setTextStyle(labelAddress, textStyle);
            setTextStyle(labelCity, textStyle);
            setTextStyle(labelZip, textStyle);
            setTextStyle(textView2, textStyle);
            setTextStyle(textView3, textStyle);
        }
        if (visual.getExtras().get("edit_text_style") != null) {
            OPTextStyle textStyle = (OPTextStyle) visual.getExtras().get("edit_text_style");
            setTextStyle(etAccountOwner, textStyle);
            setTextStyle(etBankAccount, textStyle);

            if (etBlz != null) setTextStyle(etBlz, textStyle);
            if (etAddress != null) setTextStyle(etAddress, textStyle);
            if (etCity != null) setTextStyle(etCity, textStyle);
            if (etZip != null) setTextStyle(etZip, textStyle);

        }

    }

    @Override
    public void validationCouldChanged() {
        updateBuyButton();
    }

    @Override
    protected Drawable getImageInvalidInput() {
        return imgIncorrect;
    }

    private void disableEditFields() {
        disableInput(etAccountOwner);
        disableInput(etBankAccount);
        disableInput(etBlz);
        disableInput(etAddress);
        disableInput(etZip);
        disableInput(etCity);
    }

    /**
     * Null-tolerant, so it can be called for fields that were never bound.
     */
    private void disableInput(EditText field) {
        if (field != null) {
            field.setFocusable(false);
            field.setClickable(false);
        }
    }

    /**
     * etBankAccount and etBlz are both filled from the single stored card number, split by the two
     * helpers below.
     */
    private void fillEditFields(OPPayData pdata) {
        fillEditField(etAccountOwner, pdata.getCard().getCardHolder());
        fillEditField(etBankAccount, getBankAccount(pdata));
        fillEditField(etBlz, getBlz(pdata));
        fillEditField(etAddress, pdata.getCard().getAddress());
        fillEditField(etZip, pdata.getCard().getZip());
        fillEditField(etCity, pdata.getCard().getCity());
    }

    /**
     * Null-tolerant like disableInput, so unbound Dutch-card fields are skipped.
     */
    private void fillEditField(EditText field, String text) {
        if (field != null) {
            field.setText(text);
        }
    }

    /**
     * split takes BLZ_SEPARATOR as a regular expression. If the number has no separator the whole
     * number is returned, so "1234567890" yields "1234567890".
     */
    private String getBankAccount(OPPayData pdata) {
        if (pdata == null || pdata.getCard() == null || pdata.getCard().getCardNumber() == null)
            return null;
        String[] parts = pdata.getCard().getCardNumber().split(OPConstants.BLZ_SEPARATOR);
        return parts[0];
    }

    private String getBlz(OPPayData pdata) {
        if (pdata == null || pdata.getCard() == null || pdata.getCard().getCardNumber() == null)
            return null;
        String[] parts = pdata.getCard().getCardNumber().split(OPConstants.BLZ_SEPARATOR);
        // Returns an empty string rather than null when the number has no separator, so there is a
        // value to compare with in cardNumberChanged.
        return parts.length > 1 ? parts[1] : "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In prefilled mode back ends with RESULT_CANCELED and the launching intent; otherwise the
        // default key handling runs.
        if (usePayData() && keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean cardNumberChanged() {
        boolean retval = false;
        try {
            // Both parts are trimmed and compared ignoring case, and any exception during the
            // comparison leaves the result false.
            retval = !etBankAccount.getText().toString().trim().equalsIgnoreCase(getBankAccount(initialPayData))
                    || !etBlz.getText().toString().trim().equalsIgnoreCase(getBlz(initialPayData));
        } catch (Exception ex) {
        }
        return retval;
    }

}
