/*
 * Shows a list of payment methods and opens the detail screen for the chosen one, passing its
 * result back to the caller. onCreate reads pay data, credentials and an optional card list from
 * the intent, falling back to OPActivity.getAllCards(), and applies a visual scheme from the
 * intent extras. When exactly one card is visible, it skips the list and opens that card's screen
 * directly. Credit cards go to OPCreditCardActivity and AT/DE/NL debit cards to
 * OPDirectDebitActivity, started for result with pay data, credentials, visual extras and charset.
 * onActivityResult uses the returned response to decide whether to finish or keep the list open
 * for another try.
 */
package com.op.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.op.android.card.OPBrand;
import com.op.android.card.OPCardListItem;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCardType;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.net.OPActionStatus;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPTextStyle;
import com.op.android.utils.OPUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OPNewOrderActivity extends Activity implements AdapterView.OnItemClickListener {


    /**
     * Request code for the detail screen started by showCreditCardScreen.
     */
    private final int ACTIVITY_PAYMENT_DETAILS = 65143735;
    private ListView listView;
    private ImageView logo;
    private RelativeLayout root;

    /**
     * Row colours and text style are read in setVisualScheme; a colour left at 0 makes
     * OPPaymentItem use its resource colour.
     */
    private int selectedCellColor;
    private int oddCellColor;
    private int evenCellColor;
    private OPTextStyle tableViewTextStyle;

    private List<OPCardListItem> cards;
    private Context mContext;
    private static final String TAG = OPNewOrderActivity.class.getName();
    private OPPayData payData;
    private OPCredentials credentials;
    /**
     * Copy of the launching intent's extras, re-filled with the image URIs that decoded, and
     * merged into every detail-screen intent.
     */
    private Intent visualIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(OPUtils.getResId(this, OPUtils.resTypes.LAYOUT, "layout_payment_list"));
        root = (RelativeLayout) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "root"));
        logo = (ImageView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "logo"));
        mContext = this;
        Intent intent = getIntent();
        payData = intent.getParcelableExtra("PAY_DATA");
        credentials = intent.getParcelableExtra("CREDENTIALS");
        cards = intent.getParcelableArrayListExtra("CARDS");

        // Empty credential fields are only logged and the activity carries on; each getter must
        // return non-null, since equals is called on its result.
        if (credentials.getPassphrase().equals("") || credentials.getPassword().equals("") || credentials.getPSPID().equals("") || credentials.getUSERID().equals("")) {
            Log.e(TAG, "one of credentials field are empty");
        }


        // Must run before the adapter is built and before showCreditCardScreen, because both use
        // the colours and visualIntent it fills.
        setVisualScheme(intent);

        if (null == cards) {
            cards = OPActivity.getAllCards();
        }


        // Counts visible cards only: a list of three with two hidden skips the list and opens the
        // remaining card directly, and the list view is never set up.
        if (getVisibleCards(cards).size() == 1) {
            OPCardListItem card = getVisibleCards(cards).get(0);
            showCreditCardScreen(card.getPaymentType(), card.getBrand());

        } else {
            listView = (ListView) findViewById(OPUtils.getResId(this, OPUtils.resTypes.ID, "list_view"));

            // The adapter gets the full list and drops hidden items itself.
            OPPaymentAdapter adapter = new OPPaymentAdapter(this, android.R.layout.simple_list_item_1, cards,
                    oddCellColor, evenCellColor, selectedCellColor, tableViewTextStyle);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
    }

    /**
     * Builds a fresh list on each call, keeping the original order.
     */
    private List<OPCardListItem> getVisibleCards(List<OPCardListItem> cards) {
        List<OPCardListItem> newList = new ArrayList<OPCardListItem>();
        for (OPCardListItem item : cards) {
            if (item.isVisible()) {
                newList.add(item);
            }
        }
        return newList;
    }

    protected void showCreditCardScreen(OPCardType paymentType, OPBrand brand) {
        // A new prototype card with the chosen brand replaces the card only when there is none or
        // its alias is blank; a card with an alias is kept as it is, brand included.
        if (payData.getCard() == null || isEmptyOrNil(payData.getCard().getAlias())) {

            OPCardPrototype card = new OPCardPrototype();
            card.setBrand(brand);
            payData.setCard(card);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("PAY_DATA", payData);
        bundle.putParcelable("CREDENTIALS", credentials);

        try {
            // For any other payment type, UnsupportedPaymentMethod is caught and logged, no screen
            // opens, and the list stays.
            Intent cardintent = getCardIntent(paymentType, brand);
            cardintent.putExtras(bundle);
            // Visual extras are copied after the pay-data bundle, so a shared key would take the
            // visual value.
            cardintent.putExtras(visualIntent);
            startActivityForResult(cardintent, ACTIVITY_PAYMENT_DETAILS);
        } catch (Exception e) {
            Log.e(TAG, "showCreditCardScreen unknown card type. paymentType=" + paymentType + ", brand=" + brand);
        }
    }

    private boolean isEmptyOrNil(String str) {
        return (str == null || str.trim().length() == 0);
    }


    private Intent getCardIntent(OPCardType paymentType, OPBrand brand) throws UnsupportedPaymentMethod {
        Intent retval = null;
        switch (paymentType) {
            case CreditCard:
                retval = new Intent(this, OPCreditCardActivity.class);
                break;
            case DebitCardAT:
            case DebitCardDE:
            case DebitCardNL:
                retval = new Intent(this, OPDirectDebitActivity.class);
                break;
            default:
                throw new UnsupportedPaymentMethod();
        }
        OPUtils.addParcelableToIntent(retval, OPConstants.PAYMENT_SELECTION_TYPE, paymentType);
        OPUtils.addParcelableToIntent(retval, OPConstants.PAYMENT_SELECTION_BRAND, brand);
        // Forwards the caller's "key_charset", which is null when the launching intent had none.
        setCharset(retval, getCharset());
        return retval;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With a single visible card there is no list to return to, so this activity finishes too;
        // the caller then gets the default RESULT_CANCELED.
        if (resultCode == RESULT_CANCELED) {
            Log.d(TAG, "requestCode is RESULT_CANCELED");
            if (getVisibleCards(cards).size() == 1) {
                finish();
            }
        } else if (resultCode == RESULT_OK) {
            // On RESULT_OK the detail screen's intent is expected to carry a bundle with
            // "RESPONSE".
            Bundle bundle = data.getExtras();
            OPServerResponse response = bundle.getParcelable("RESPONSE");
            if (null != response) {
                // Success finishes with the detail screen's data passed on unchanged.
                if (response.getStatus() == OPActionStatus.OK) {
                    setResult(RESULT_OK, data);
                    finish();
                } else {

                    // An uncertain authorization and a 3-D cancel finish just like success, and
                    // the caller reads the status. A refusal shows its description and keeps the
                    // list open for another try; with the list skipped it finishes like them.
                    // Other errors are only logged.
                    switch (response.getErrorStatus()) {
                        case AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN:
                            setResult(RESULT_OK, data);
                            finish();
                            break;
                        case AUTHORIZATION_REFUSED:
                            if (getVisibleCards(cards).size() == 1) {
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                OPUtils.openDialog(response.getErrorStatus().getErrorDescription(mContext), mContext);
                            }
                            break;
                        case WEB3D_CANCEL:
                            setResult(RESULT_OK, data);
                            finish();
                            break;
                        default:
                            Log.e(TAG, "unknown ErrorAction=" + response.getErrorStatus());
                            break;
                    }
                }

            } else {
                Log.e(TAG, "onActivityResult response is nulled");
            }
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows always come from OPPaymentAdapter, so the clicked view is an OPPaymentItem and the
        // card is read from it rather than from the position.
        OPPaymentItem paymentItem = (OPPaymentItem) view;
        OPCardListItem card = paymentItem.getCard();
        showCreditCardScreen(card.getPaymentType(), card.getBrand());
    }

    private void setVisualScheme(Intent visual) {
        // All extras are copied first; with no extras the method returns, leaving the colours at 0
        // and the text style null, so rows use their resource defaults.
        visualIntent = new Intent();
        visualIntent.putExtras(visual);

        if (visual.getExtras() == null) {
            return;
        }

        // A background image wins over a background colour, and it is applied and forwarded only
        // when it decodes to a bitmap.
        if (!TextUtils.isEmpty(visual.getStringExtra("background_bitmap"))) {
            Uri selectedImage = Uri.parse(visual.getStringExtra("background_bitmap"));
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(selectedImage);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Bitmap bg = BitmapFactory.decodeStream(imageStream);
            OPUtils.closeStream(imageStream);

            if (bg != null) {
                root.setBackgroundDrawable(new BitmapDrawable(bg));
                visualIntent.putExtra("background_bitmap", selectedImage.toString());
            }
        } else if (visual.getIntExtra("background_color", 0) != 0) {
            root.setBackgroundColor(visual.getIntExtra("background_color", 0));
            visualIntent.putExtra("background_color", visual.getIntExtra("background_color", 0));
        }

        selectedCellColor = visual.getIntExtra("selector_color", 0);
        oddCellColor = visual.getIntExtra("paysel_odd_color", 0);
        evenCellColor = visual.getIntExtra("paysel_even_color", 0);
        tableViewTextStyle = (OPTextStyle) visual.getExtras().get("table_cell_text_style");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo.getLayoutParams();

        // LEFT and CENTER place the logo as named; RIGHT, any other value and a missing extra (0)
        // align it right.
        switch (visual.getIntExtra("label_gravity", 0)) {
            case Gravity.LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case Gravity.CENTER:
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case Gravity.RIGHT:
            default:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }
        logo.setLayoutParams(params);

        if (!TextUtils.isEmpty(visual.getStringExtra("label_bitmap"))) {
            Uri selectedImage = Uri.parse(visual.getStringExtra("label_bitmap"));
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(selectedImage);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Bitmap bg = BitmapFactory.decodeStream(imageStream);
            OPUtils.closeStream(imageStream);

            if (bg != null) {
                logo.setImageBitmap(bg);
                visualIntent.putExtra("label_bitmap", selectedImage.toString());
            }
        }

        // The logo shows unless "is_show_label" is explicitly false.
        if (visual.getBooleanExtra("is_show_label", true)) {
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setVisibility(View.GONE);
        }
    }

    private String getCharset() {
        Intent intent = getIntent();
        return intent.getStringExtra("key_charset");
    }

    private void setCharset(Intent intent, String charset) {
        if (intent != null) {
            intent.putExtra("key_charset", charset);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The startup message is removed after its dialog, so a later onStart, such as on return
        // from the detail screen, does not show it again.
        if (OPUtils.getStringFromIntent(getIntent(), "STARTUP_MSG") != null) {
            String msg = OPUtils.getStringFromIntent(getIntent(), "STARTUP_MSG");
            OPUtils.openDialog(msg, this);
            getIntent().removeExtra("STARTUP_MSG");
        }
    }

}
