/*
 * Robolectric tests that run whole payment flows against GatewayStub through the Flow helpers. A
 * merchant starts a request, next builds each screen the library opens, and the test fills and
 * clicks views by resource name. back then carries each result up the chain until the merchant's
 * callbacks record a response or error. The helpers build orders with unique ids, cards valid
 * until next year, and the common list-form-pay path. The tests cover selection lists, card and
 * debit forms, aliases, hidden requests, 3-D Secure and login pages, input checks, styling, the
 * expiry dialog, help dialogs and network failures.
 */
package com.op.android;

import static com.op.android.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.op.android.activities.OPActivity;
import com.op.android.activities.OPCreditCardActivity;
import com.op.android.activities.OPDirectDebitActivity;
import com.op.android.activities.OPHiddenActivity;
import com.op.android.activities.OPNewOrderActivity;
import com.op.android.activities.OPWebflowActivity;
import com.op.android.card.OPBrand;
import com.op.android.card.OPCardListItem;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.controls.OPDialogDateExpire;
import com.op.android.example.ExampleMerchantActivity;
import com.op.android.net.OPErrorAction;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPTextStyle;
import com.op.android.utils.OPUtils;
import com.op.android.utils.OPVisualMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaymentFlowsTest {

    /**
     * A static counter shared by every test in the class, so generated order ids do not repeat
     * within a run.
     */
    private static int orders;

    static OPPayData order(OPPayType type, int amount) {
        OPPayData payData = new OPPayData();
        // Pre-increment, so the first generated id is order-1.
        payData.setOrderId("order-" + ++orders);
        payData.setAmount(amount);
        payData.setCurrency("EUR");
        payData.setPayType(type);
        return payData;
    }

    /** A card for the hidden flows, valid until December of next year. */
    static OPCardPrototype card(OPBrand brand, String number, String cvc) {
        OPCardPrototype card = new OPCardPrototype();
        card.setBrand(brand);
        card.setCardNumber(number);
        card.setCardHolder("Jane Doe");
        // Expiry is written as MMYY with month 12. The year wraps through % 100, so a current year
        // ending in 99 gives 1200.
        card.setExpiryDate(String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100));
        card.setCVC(cvc);
        return card;
    }

    static OPPayData order(OPPayType type, int amount, OPCardPrototype card) {
        OPPayData payData = order(type, amount);
        payData.setCard(card);
        return payData;
    }

    /** Fills the card form as a user does, the expiry taken from the date dialog. */
    static void fillCard(Activity form, String holder, String number, String cvc) throws Exception {
        type(form, "card_holder", holder);
        type(form, "card_number", number);
        // A down touch on the expiry field opens the date dialog as an activity for a result.
        touch(view(form, "expiry_date"), MotionEvent.ACTION_DOWN);
        OPDialogDateExpire dialog = next(form);
        // OK without any step keeps the dialog's preset of the current month and year, as
        // expiryDateDialog checks.
        click(dialog, "btn_ok");
        back(dialog, form);
        type(form, "cvc", cvc);
    }

    static <T extends Activity> T pick(OPNewOrderActivity list, int position) throws Exception {
        ListView methods = (ListView) view(list, "list_view");
        // populateItems lays out the adapter rows, so item clicks and child counts work without a
        // real layout pass.
        shadowOf(methods).populateItems();
        // In these tests position 1 leads to the credit-card form, 2 to a MasterCard form, 5 and 6
        // to German and Dutch direct debit, and 10 to PostFinance.
        shadowOf(methods).performItemClick(position);
        return next(list);
    }

    /** Through the selection list and the card form to the callback. */
    static Merchant payByCard(int position, int amount, String number, String cvc, boolean remember) throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-" + ++orders, amount, "EUR");
        OPNewOrderActivity list = next(merchant);
        OPCreditCardActivity form = pick(list, position);
        fillCard(form, "Jane Doe", number, cvc);
        ((CheckBox) view(form, "remember")).setChecked(remember);
        // With inline tasks, the click sends the request and receives the answer before the form
        // is handed back.
        click(form, "buy_button");
        // The form's result goes to the list, then the list's to the merchant. The merchant's
        // callbacks run only after the second back.
        back(form, list);
        back(list, merchant);
        return merchant;
    }

    static Merchant hidden(OPPayData payData) throws Exception {
        Merchant merchant = merchant();
        // A hidden request skips the list and the form. OPHiddenActivity sends the given card and
        // finishes with the result.
        merchant.sendHiddenNewRequest(payData, ExampleMerchantActivity.credentials(), OPActivity.Backend.TEST);
        OPHiddenActivity hidden = next(merchant);
        back(hidden, merchant);
        return merchant;
    }

    @Test
    public void payWithNewCardThroughTheSelectionList() throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-1", 1250, "EUR");
        OPNewOrderActivity list = next(merchant);
        ListView methods = (ListView) view(list, "list_view");
        shadowOf(methods).populateItems();
        // The default list shows eleven methods, each with a name and an icon.
        assertEquals(11, methods.getChildCount());
        for (int i = 0; i < 11; i++) {
            View row = methods.getChildAt(i);
            assertFalse(((TextView) row.findViewById(id(list, "card_name"))).getText().toString().isEmpty());
            assertNotNull(((ImageView) row.findViewById(id(list, "card_icon"))).getDrawable());
        }
        OPCreditCardActivity form = pick(list, 1);
        fillCard(form, "Jane Doe", "4111111111111111", "123");
        click(form, "buy_button");
        back(form, list);
        back(list, merchant);
        System.out.println(merchant.getOutcome());
        assertTrue(merchant.getOutcome().toString()
                .matches("Paid: PAYID \\d+, status 5, amount 1250 EUR, brand VISA, alias null"));
        // Success also shows an alert with msg_success1_body on the merchant.
        assertEquals(text(merchant, "msg_success1_body"), latestAlert());
    }

    @Test
    public void payAndKeepTheCard() throws Exception {
        Merchant merchant = payByCard(2, 2000, "5555555555554444", "321", true);
        assertEquals(OPBrand.MASTER_CARD, merchant.response.getBrand());
        assertTrue(merchant.response.getAlias().startsWith("AL"));
        // The masked number keeps only the last four digits.
        assertEquals("XXXXXXXXXXXX4444", merchant.response.getMaskedCard());
        // Paying with remember checked reports PaymentWithAlias as the action type, not
        // NewPayment.
        assertEquals(OPPayType.PaymentWithAlias, merchant.response.getActionType());
    }

    @Test
    public void saveCardWithoutPaying() throws Exception {
        Merchant merchant = merchant();
        // Amount 0 passes the checks for NewAlias. The same amount for NewPayment is refused as
        // EMPTY_AMOUNT in wrongPayDataIsRefusedBeforeAnyScreen.
        merchant.sendNewRequest(order(OPPayType.NewAlias, 0), ExampleMerchantActivity.credentials(), OPActivity.Backend.TEST);
        OPNewOrderActivity list = next(merchant);
        OPCreditCardActivity form = pick(list, 1);
        // For alias creation the button reads btn_save, and the remember option is hidden.
        assertEquals(text(form, "btn_save"), ((Button) view(form, "buy_button")).getText().toString());
        assertEquals(View.GONE, view(form, "layout_remember").getVisibility());
        fillCard(form, "Jane Doe", "4111111111111112", "123");
        click(form, "buy_button");
        // The gateway refuses this number, so the form stays open with msg_error_credentials_body
        // and can be retried in place.
        assertFalse(form.isFinishing());
        assertEquals(text(form, "msg_error_credentials_body"), latestAlert());
        // Only the number is corrected; the holder, expiry and CVC typed before are kept.
        type(form, "card_number", "4111111111111111");
        click(form, "buy_button");
        back(form, list);
        back(list, merchant);
        Calendar now = Calendar.getInstance();
        assertTrue(merchant.response.getAlias().startsWith("AL"));
        assertEquals("XXXXXXXXXXXX1111", merchant.response.getMaskedCard());
        assertEquals(OPBrand.VISA, merchant.response.getBrand());
        assertEquals("Jane Doe", merchant.response.getCardHolder());
        // The stored expiry is the dialog preset: current month and two-digit year as MMYY.
        assertEquals(String.format("%02d%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100),
                merchant.response.getExpireDate());
    }

    @Test
    public void payWithSavedAlias() throws Exception {
        // A hidden alias creation gives the alias and masked number reused below.
        Merchant merchant = hidden(order(OPPayType.NewAlias, 0, card(OPBrand.VISA, "4111111111111111", "123")));
        // No CVC is set, so the form must ask for it.
        OPCardPrototype saved = card(OPBrand.VISA, merchant.response.getMaskedCard(), null);
        saved.setAlias(merchant.response.getAlias());

        merchant.sendNewRequest(order(OPPayType.PaymentWithAlias, 1500, saved), ExampleMerchantActivity.credentials(),
                OPActivity.Backend.TEST);
        // With an alias, the library opens the card form directly, prefilled with the holder, and
        // skips the list.
        OPCreditCardActivity form = next(merchant);
        assertEquals("Jane Doe", ((EditText) view(form, "card_holder")).getText().toString());
        type(form, "cvc", "123");
        click(form, "buy_button");
        back(form, merchant);
        assertEquals(saved.getAlias(), merchant.response.getAlias());
        assertEquals("1500", merchant.response.getAmount());

        // back on the details screen: the selection list opens instead
        merchant.sendNewRequest(order(OPPayType.PaymentWithAlias, 1500, saved), ExampleMerchantActivity.credentials(),
                OPActivity.Backend.TEST);
        form = next(merchant);
        // The back key finishes the alias form. The merchant then gets a selection list instead of
        // a cancel.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(form, merchant);
        OPNewOrderActivity list = next(merchant);
        OPCreditCardActivity other = pick(list, 2);
        fillCard(other, "Jane Doe", "5555555555554444", "321");
        click(other, "buy_button");
        back(other, list);
        back(list, merchant);
        // A new card chosen from that list reports NewPayment, not the alias type.
        assertEquals(OPPayType.NewPayment, merchant.response.getActionType());

        // a refusal reopens the selection list with its message
        merchant.sendNewRequest(order(OPPayType.PaymentWithAlias, 500000, saved), ExampleMerchantActivity.credentials(),
                OPActivity.Backend.TEST);
        // The test expects the gateway to refuse an amount of 500000.
        form = next(merchant);
        type(form, "cvc", "123");
        click(form, "buy_button");
        back(form, merchant);
        // The refusal reaches neither onResultError nor a stored error. The library reopens the
        // selection list and shows msg_error1_body there.
        assertNull(merchant.error);
        // The alert is read after next has built that list.
        next(merchant);
        assertEquals(text(merchant, "msg_error1_body"), latestAlert());
    }

    @Test
    public void directDebitGermanyAndNetherlands() throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-dd-de", 4200, "EUR");
        OPNewOrderActivity list = next(merchant);
        OPDirectDebitActivity form = pick(list, 5);
        type(form, "card_holder", "Max Muster");
        // The ids bank_accaunt, blz and adress are the resource names as they stand.
        type(form, "bank_accaunt", "1234567890");
        type(form, "blz", "37040044");
        type(form, "adress", "Hauptstr. 1");
        type(form, "zip", "10115");
        type(form, "city", "Berlin");
        click(form, "buy_button");
        back(form, list);
        back(list, merchant);
        assertEquals(OPBrand.DIRECTDEBITS_DE, merchant.response.getBrand());
        // The amount comes back as the string of cents.
        assertEquals("4200", merchant.response.getAmount());

        merchant.pay("order-dd-nl", 4300, "EUR");
        list = next(merchant);
        form = pick(list, 6);
        // The Dutch form hides the BLZ and zip rows, so only the holder, account and city are
        // filled.
        assertEquals(View.GONE, view(form, "layout_blz").getVisibility());
        assertEquals(View.GONE, view(form, "layout_zip").getVisibility());
        type(form, "card_holder", "Jan Jansen");
        type(form, "bank_accaunt", "1234567890");
        type(form, "city", "Utrecht");
        click(form, "buy_button");
        back(form, list);
        back(list, merchant);
        assertEquals(OPBrand.DIRECTDEBITS_NL, merchant.response.getBrand());
    }

    @Test
    public void hiddenPayments() throws Exception {
        // A hidden card payment with all fields answers with status 5.
        assertEquals("5", String.valueOf(hidden(order(OPPayType.NewPayment, 900,
                card(OPBrand.VISA, "4111111111111111", "123"))).response.getStatusId()));
        // Austrian direct debit carries its BLZ on the card and has no CVC.
        OPCardPrototype account = card(OPBrand.DIRECTDEBITS_AT, "12345678901", null);
        account.setBlz("12345");
        assertEquals(OPBrand.DIRECTDEBITS_AT, hidden(order(OPPayType.NewPayment, 900, account)).response.getBrand());
        // BCMC is accepted without a CVC.
        assertEquals(OPBrand.BCMC, hidden(order(OPPayType.NewPayment, 900,
                card(OPBrand.BCMC, "6759649826438453", null))).response.getBrand());

        // Creates a MasterCard alias that the next hidden payment uses with its CVC.
        Merchant merchant = hidden(order(OPPayType.NewAlias, 0, card(OPBrand.MASTER_CARD, "5555555555554444", "555")));
        OPCardPrototype saved = card(OPBrand.MASTER_CARD, merchant.response.getMaskedCard(), "555");
        saved.setAlias(merchant.response.getAlias());
        assertEquals(saved.getAlias(), hidden(order(OPPayType.PaymentWithAlias, 900, saved)).response.getAlias());

        merchant.sendHiddenNewRequest(order(OPPayType.NewPayment, 900, card(OPBrand.VISA, "4111111111111111", null)),
                ExampleMerchantActivity.credentials(), OPActivity.Backend.TEST);
        // A hidden card payment without a CVC opens the card form to collect it instead of
        // OPHiddenActivity.
        assertTrue(next(merchant) instanceof OPCreditCardActivity);

        // turned while the 3-D Secure page is up: the answered request is not sent again
        merchant.sendHiddenNewRequest(order(OPPayType.NewPayment, 900, card(OPBrand.VISA, "4000000000000002", "123")),
                ExampleMerchantActivity.credentials(), OPActivity.Backend.TEST);
        OPHiddenActivity hidden = next(merchant);
        OPWebflowActivity web = next(hidden);
        // recreate moves the stored intent to the new hidden activity, so back(web, hidden)
        // delivers to the rebuilt instance.
        hidden = recreate(hidden);
        // The page comes from the web screen's HTML extra. Only the password field is added to its
        // hidden fields.
        submitPage(web, web.getIntent().getStringExtra("HTML"), Collections.singletonMap("PASSWORD", "secret3d"));
        back(web, hidden);
        back(hidden, merchant);
        // Status 5 at the merchant shows that the page's redirect ended as a finished payment.
        assertEquals(5, merchant.response.getStatusId());
    }

    @Test
    public void threeDSecure() throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-3d", 3000, "EUR");
        OPNewOrderActivity list = next(merchant);
        OPCreditCardActivity form = pick(list, 1);
        // The test expects this number to require 3-D Secure, so the click opens the web screen
        // instead of finishing.
        fillCard(form, "Jane Doe", "4000000000000002", "123");
        click(form, "buy_button");
        OPWebflowActivity web = next(form);
        submitPage(web, web.getIntent().getStringExtra("HTML"), Collections.singletonMap("PASSWORD", "secret3d"));
        back(web, form);
        back(form, list);
        back(list, merchant);
        assertEquals(5, merchant.response.getStatusId());

        // a wrong password declines: refused, the form stays
        form = pick(relist(merchant), 1);
        fillCard(form, "Jane Doe", "4000000000000002", "123");
        click(form, "buy_button");
        web = next(form);
        // The form is rebuilt while the web screen is open; its result must still reach the new
        // instance.
        form = recreate(form);
        submitPage(web, web.getIntent().getStringExtra("HTML"), Collections.singletonMap("PASSWORD", "guess"));
        back(web, form);
        // A wrong 3-D Secure password is a refusal: the form stays for another attempt and shows
        // msg_error1_body.
        assertFalse(form.isFinishing());
        assertEquals(text(form, "msg_error1_body"), latestAlert());
    }

    static OPNewOrderActivity relist(Merchant merchant) throws Exception {
        // Starts a new 3000 EUR order with a fresh id and returns its selection list.
        merchant.pay("order-" + ++orders, 3000, "EUR");
        return next(merchant);
    }

    @Test
    public void postFinanceWebAuthorisation() throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-pf", 2500, "CHF");
        OPNewOrderActivity list = next(merchant);
        // The PostFinance form needs no typed data; the buy button goes straight to the web login
        // page.
        OPCreditCardActivity form = pick(list, 10);
        click(form, "buy_button");
        OPWebflowActivity web = next(form);
        java.util.Map<String, String> login = new java.util.HashMap<>();
        // The card number and password are posted through the page's form, not typed into the
        // library's fields.
        login.put("CARDNO", "6703444444444449");
        login.put("PASSWORD", "pf-login");
        submitPage(web, web.getIntent().getStringExtra("HTML"), login);
        back(web, form);
        back(form, list);
        back(list, merchant);
        assertEquals(OPBrand.POSTFINANCE, merchant.response.getBrand());
        assertEquals("2500", merchant.response.getAmount());

        // a new PostFinance alias is the result of the login itself
        merchant.sendHiddenNewRequest(order(OPPayType.NewAlias, 0, card(OPBrand.POSTFINANCE, null, null)),
                ExampleMerchantActivity.credentials(), OPActivity.Backend.TEST);
        OPHiddenActivity hidden = next(merchant);
        web = next(hidden);
        submitPage(web, web.getIntent().getStringExtra("HTML"), login);
        back(web, hidden);
        back(hidden, merchant);
        assertEquals("XXXXXXXXXXXX4449", merchant.response.getMaskedCard());
        // The masked number and expiry come from the login answer; the card passed in had no
        // number.
        assertEquals("1230", merchant.response.getExpireDate());
        assertTrue(merchant.response.getAlias().startsWith("AL"));

        // a wrong login ends on the exception address: refused
        merchant.sendHiddenNewRequest(order(OPPayType.NewAlias, 0, card(OPBrand.POSTFINANCE, null, null)),
                ExampleMerchantActivity.credentials(), OPActivity.Backend.TEST);
        hidden = next(merchant);
        web = next(hidden);
        // Only the password changes; the same map supplies the card number.
        login.put("PASSWORD", "guess");
        submitPage(web, web.getIntent().getStringExtra("HTML"), login);
        back(web, hidden);
        back(hidden, merchant);
        // A failed login reaches onResultError as AUTHORIZATION_REFUSED.
        assertEquals(OPErrorAction.AUTHORIZATION_REFUSED, merchant.error);

        // a merchant login that the alias gateway refuses comes back as its redirect, not a page
        OPCredentials wrongPassphrase = ExampleMerchantActivity.credentials();
        wrongPassphrase.setPassphrase("guess");
        merchant.sendHiddenNewRequest(order(OPPayType.NewAlias, 0, card(OPBrand.POSTFINANCE, null, null)),
                wrongPassphrase, OPActivity.Backend.TEST);
        // No web screen opens here. The hidden activity finishes at once, so back is called on
        // whatever next built.
        back(next(merchant), merchant);
        // A wrong passphrase changes SHASIGN, and the refusal arrives as INVALID_DATA.
        assertEquals(OPErrorAction.INVALID_DATA, merchant.error);
    }

    @Test
    public void wrongPayDataIsRefusedBeforeAnyScreen() throws Exception {
        Merchant merchant = merchant();
        // No pay type is set at all.
        OPPayData noType = new OPPayData();
        noType.setOrderId("x");
        noType.setCurrency("EUR");
        // The cases are: no pay type, empty order id, negative amount, a wrong currency code, and
        // zero amount for a payment.
        OPPayData[] wrong = {noType, order(OPPayType.NewPayment, 100), order(OPPayType.NewPayment, -1),
                order(OPPayType.NewPayment, 100), order(OPPayType.NewPayment, 0)};
        wrong[1].setOrderId("");
        wrong[3].setCurrency(" EURO ");
        OPErrorAction[] expected = {OPErrorAction.UNKNOWN_ACTION_TYPE, OPErrorAction.EMPTY_PAYMENT_ID,
                OPErrorAction.EMPTY_AMOUNT, OPErrorAction.INCORRECT_CURRENCY, OPErrorAction.EMPTY_AMOUNT};
        for (int i = 0; i < wrong.length; i++) {
            // Each one is refused inside sendNewRequest before any activity starts, so error is
            // set as soon as the call returns.
            merchant.sendNewRequest(wrong[i], ExampleMerchantActivity.credentials(), OPActivity.Backend.TEST);
            assertEquals(expected[i], merchant.error);
        }
        // None of the five started a screen.
        assertNull(shadowOf(merchant).getNextStartedActivityForResult());
        OPPayData padded = order(OPPayType.NewPayment, 100);
        // Spaces around a valid code are tolerated, while " EURO " was refused.
        padded.setCurrency(" EUR ");
        merchant.sendNewRequest(padded, ExampleMerchantActivity.credentials(), OPActivity.Backend.TEST);
        // The padded order passes and opens the selection list.
        assertTrue(next(merchant) instanceof OPNewOrderActivity);
    }

    @Test
    public void refusedUncertainAndOtherFailures() throws Exception {
        // The test expects this card and amount to be refused. A hidden refusal reaches
        // onResultError, and msg_error1_body is shown.
        Merchant refused = hidden(order(OPPayType.NewPayment, 6000, card(OPBrand.AMERICAN_EXPRESS, "378282246310005", "1234")));
        assertEquals(OPErrorAction.AUTHORIZATION_REFUSED, refused.error);
        assertEquals(text(refused, "msg_error1_body"), latestAlert());

        Merchant unsigned = merchant();
        OPCredentials wrongPassphrase = ExampleMerchantActivity.credentials();
        wrongPassphrase.setPassphrase("guess");
        unsigned.sendHiddenNewRequest(order(OPPayType.NewPayment, 100, card(OPBrand.VISA, "4111111111111111", "123")),
                wrongPassphrase, OPActivity.Backend.TEST);
        OPHiddenActivity hidden = next(unsigned);
        back(hidden, unsigned);
        // Without a matching SHASIGN the request fails as INVALID_DATA.
        assertEquals(OPErrorAction.INVALID_DATA, unsigned.error);

        // An uncertain answer arrives through onResultSuccess. It carries its error status on the
        // response and shows msg_error2_body.
        Merchant uncertain = payByCard(1, 1000, "4012888888881881", "123", false);
        assertEquals(OPErrorAction.AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN, uncertain.response.getErrorStatus());
        assertEquals(text(uncertain, "msg_error2_body"), latestAlert());

        OPNewOrderActivity list = relist(uncertain);
        OPCreditCardActivity form = pick(list, 1);
        // A number the gateway rejects keeps the form open. The corrected number then finishes it.
        fillCard(form, "Jane Doe", "4111111111111112", "123");
        click(form, "buy_button");
        assertFalse(form.isFinishing());
        assertEquals(text(form, "msg_error_credentials_body"), latestAlert());
        type(form, "card_number", "4111111111111111");
        click(form, "buy_button");
        assertTrue(form.isFinishing());
    }

    @Test
    public void leavingTheSelectionListCancels() throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-cancel", 100, "EUR");
        OPNewOrderActivity list = next(merchant);
        // Back on the list reports a cancel, which the example shows as "Cancelled".
        list.onBackPressed();
        back(list, merchant);
        assertEquals("Cancelled", merchant.getOutcome().toString());
    }

    @Test
    public void ownCardList() throws Exception {
        Merchant merchant = merchant();
        ArrayList<OPCardListItem> cards = OPActivity.getAllCardsArrayList();
        for (OPCardListItem item : cards) {
            // Only VISA and Dutch direct debit rows stay visible, in list order, so DD NL is the
            // second row.
            item.setVisible(item.getBrand() == OPBrand.VISA || item.getBrand() == OPBrand.DIRECTDEBITS_NL);
        }
        merchant.sendNewRequest(order(OPPayType.NewPayment, 100), ExampleMerchantActivity.credentials(), cards,
                OPActivity.Backend.TEST);
        OPNewOrderActivity list = next(merchant);
        ListView methods = (ListView) view(list, "list_view");
        shadowOf(methods).populateItems();
        assertEquals(2, methods.getChildCount());
        TextView second = methods.getChildAt(1).findViewById(id(list, "card_name"));
        assertEquals(text(list, "bank_name_dd_nl"), second.getText().toString());
        // Finishing the list ends this round before the list is narrowed further.
        list.finish();
        back(list, merchant);

        // With one visible method left, the list opens the card form by itself, so next(list)
        // finds it without a pick.
        cards.get(6).setVisible(false); // DD NL
        merchant.sendNewRequest(order(OPPayType.NewPayment, 500000), ExampleMerchantActivity.credentials(), cards,
                OPActivity.Backend.TEST);
        list = next(merchant);
        OPCreditCardActivity form = next(list);
        fillCard(form, "Jane Doe", "4111111111111111", "123");
        click(form, "buy_button");
        back(form, list);
        back(list, merchant);
        // Unlike the alias flow, this refusal reaches onResultError.
        assertEquals(OPErrorAction.AUTHORIZATION_REFUSED, merchant.error);
    }

    @Test
    public void lookAndFeel() throws Exception {
        // A 4x4 PNG in a temp file serves as both the background and the label image, passed by
        // file Uri.
        File image = File.createTempFile("label", ".png");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        OPTextStyle style = new OPTextStyle();
        style.setColor(Color.MAGENTA);
        style.setTextSize(22);
        // Names a font asset without ".ttf".
        style.setTypeface("verdana");
        style.setBold(true);
        OPVisualMaster visual = new OPVisualMaster();
        visual.setPaymentSelectionOddColor(Color.RED);
        visual.setPaymentSelectionEvenColor(Color.GREEN);
        visual.setSelectorColor(Color.BLUE);
        visual.setOddColor(Color.YELLOW);
        visual.setEvenColor(Color.CYAN);
        // Left gravity shows up below as an ALIGN_PARENT_LEFT rule on the logo.
        visual.setLabelGravity(Gravity.LEFT);
        visual.setTableCellTextStyle(style);
        visual.setCardTextStyle(style);
        visual.setEditTextStyle(style);
        visual.setBackgroundBitmap(Uri.fromFile(image));
        visual.setLabelBitmap(Uri.fromFile(image));

        Merchant merchant = merchant();
        // Set after merchant(), which clears it. The screens started from now on use this scheme.
        Merchant.visual = visual;
        merchant.pay("order-look", 100, "EUR");
        OPNewOrderActivity list = next(merchant);
        assertTrue(view(list, "root").getBackground() instanceof BitmapDrawable);
        ImageView logo = (ImageView) view(list, "logo");
        assertNotNull(logo.getDrawable());
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) logo.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        ListView methods = (ListView) view(list, "list_view");
        shadowOf(methods).populateItems();
        // Row 0 takes the odd colour, row 1 the even one, and a pressed row shows the selector
        // colour.
        assertEquals(Color.RED, rowColor(methods.getChildAt(0), new int[0]));
        assertEquals(Color.GREEN, rowColor(methods.getChildAt(1), new int[0]));
        assertEquals(Color.BLUE, rowColor(methods.getChildAt(1), new int[] {android.R.attr.state_pressed}));
        TextView name = methods.getChildAt(0).findViewById(id(list, "card_name"));
        assertEquals(Color.MAGENTA, name.getCurrentTextColor());
        assertEquals(22f, name.getTextSize(), 0.01);
        assertEquals(Typeface.BOLD, name.getTypeface().getStyle());

        OPCreditCardActivity form = pick(list, 1);
        assertTrue(view(form, "root").getBackground() instanceof BitmapDrawable);
        // Card-form sections alternate the odd and even colours, and the style applies to both
        // labels and fields.
        assertEquals(Color.YELLOW, ((ColorDrawable) view(form, "logoLayout").getBackground()).getColor());
        assertEquals(Color.CYAN, ((ColorDrawable) view(form, "ownerLayout").getBackground()).getColor());
        assertEquals(Color.MAGENTA, ((TextView) view(form, "card_holder_title")).getCurrentTextColor());
        TextView holder = (TextView) view(form, "card_holder");
        assertEquals(Color.MAGENTA, holder.getCurrentTextColor());
        assertEquals(Typeface.BOLD, holder.getTypeface().getStyle());

        OPDirectDebitActivity debit = pick(relist(merchant), 5);
        // The direct debit zip row also takes the odd colour.
        assertEquals(Color.YELLOW, ((ColorDrawable) view(debit, "layout_zip").getBackground()).getColor());

        visual.setLabelVisibility(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(visual);
        // A serialization round trip shows that the scheme and its text styles survive. The copy's
        // hidden label still applies.
        Merchant.visual = (OPVisualMaster) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        list = relist(merchant);
        assertEquals(View.GONE, view(list, "logo").getVisibility());
    }

    /**
     * Reads the colour that the row's StateListDrawable shows for the given states; an empty array
     * is the normal state.
     */
    static int rowColor(View row, int[] state) {
        StateListDrawable states = (StateListDrawable) row.getBackground();
        states.setState(state);
        return ((ColorDrawable) states.getCurrent()).getColor();
    }

    @Test
    public void expiryDateDialog() throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-date", 100, "EUR");
        OPCreditCardActivity form = pick(next(merchant), 1);
        touch(view(form, "expiry_date"), MotionEvent.ACTION_DOWN);
        OPDialogDateExpire dialog = next(form);
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR) % 100;
        // The dialog opens on the current month and two-digit year.
        assertEquals(month, picked(dialog, "month_picker"));
        assertEquals(year, picked(dialog, "year_picker"));

        // With the year one ahead, the loop can step the month down to 1, as the next assert
        // expects.
        press(dialog, "year_picker", "increment");
        for (int i = month; i > 1; i--) {
            press(dialog, "month_picker", "decrement");
        }
        assertEquals(1, picked(dialog, "month_picker"));
        ((EditText) view(dialog, "month_picker").findViewById(id(dialog, "timepicker_input"))).setText("40");
        // The typed 40 is out of range, and a decrement from it lands on 12.
        press(dialog, "month_picker", "decrement");
        assertEquals(12, picked(dialog, "month_picker"));
        // An increment from 12 wraps to 1.
        press(dialog, "month_picker", "increment");
        assertEquals(1, picked(dialog, "month_picker"));
        // Back in the current year, month 1 is lifted to the current month.
        press(dialog, "year_picker", "decrement");
        assertEquals(month, picked(dialog, "month_picker"));
        // In the current year, a decrement from the current month wraps to 12 instead of reaching
        // a past month.
        press(dialog, "month_picker", "decrement");
        assertEquals(12, picked(dialog, "month_picker"));
        // Going below the current year wraps to thirty years ahead.
        press(dialog, "year_picker", "decrement");
        assertEquals(year + 30, picked(dialog, "year_picker"));

        View up = view(dialog, "year_picker").findViewById(id(dialog, "increment"));
        // A long click starts repeated increments. After 650 ms at least one step and fewer than
        // five have happened.
        up.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        int held = picked(dialog, "year_picker");
        assertTrue(held > year && held < year + 5);
        // ACTION_UP goes through OPNumberPickerButton.onTouchEvent to cancelIncrement, so 2000 ms
        // more leave the value unchanged.
        touch(up, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(held, picked(dialog, "year_picker"));

        click(dialog, "btn_ok");
        back(dialog, form);
        // The form shows MM/YY, with month 12 from the steps above.
        assertEquals(String.format("12/%02d", held), ((EditText) view(form, "expiry_date")).getText().toString());

        // typed values count on OK without a step
        touch(view(form, "expiry_date"), MotionEvent.ACTION_DOWN);
        dialog = next(form);
        ((EditText) view(dialog, "year_picker").findViewById(id(dialog, "timepicker_input"))).setText(String.valueOf(year + 2));
        ((EditText) view(dialog, "month_picker").findViewById(id(dialog, "timepicker_input"))).setText("3");
        click(dialog, "btn_ok");
        back(dialog, form);
        // The typed 3 is shown zero-padded as 03.
        assertEquals(String.format("03/%02d", year + 2), ((EditText) view(form, "expiry_date")).getText().toString());

        touch(view(form, "expiry_date"), MotionEvent.ACTION_DOWN);
        dialog = next(form);
        // Cancel finishes with RESULT_CANCELED and no result intent.
        click(dialog, "btn_cancel");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertNull(shadowOf(dialog).getResultIntent());
    }

    /**
     * Reads the value shown in the picker's timepicker_input field. An empty field throws
     * NumberFormatException.
     */
    static int picked(Activity dialog, String picker) {
        View view = view(dialog, picker);
        return Integer.parseInt(((EditText) view.findViewById(id(dialog, "timepicker_input"))).getText().toString());
    }

    /**
     * A plain click makes one step and does not go through the touch path.
     */
    static void press(Activity dialog, String picker, String button) {
        view(dialog, picker).findViewById(id(dialog, button)).performClick();
    }

    @Test
    public void helpDialogs() throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-help", 100, "EUR");
        OPCreditCardActivity form = pick(next(merchant), 1);
        // Each pair holds an info button on the form and the close button of the help dialog it
        // opens.
        for (String[] help : new String[][] {{"info_cvc", "btn_cvc_ok"}, {"info_remember", "btn_save_ok"}}) {
            click(form, help[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(text(form, "help"), shadowOf(dialog).getTitle().toString());
            dialog.findViewById(id(form, help[1])).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void inputChecks() throws Exception {
        Merchant merchant = merchant();
        merchant.pay("order-check", 100, "EUR");
        OPCreditCardActivity form = pick(next(merchant), 1);
        Button pay = (Button) view(form, "buy_button");
        // With nothing filled in, the buy button is disabled and uses the button_grey background.
        assertFalse(pay.isEnabled());
        assertEquals(res(form, "button_grey"), shadowOf(pay.getBackground()).getCreatedFromResId());
        fillCard(form, "Jane Doe", "4111111111111111", "123");
        // A two-digit CVC fails the check. The button is disabled and op_incorrect appears as the
        // right-hand compound drawable.
        type(form, "cvc", "12");
        assertFalse(pay.isEnabled());
        EditText cvc = (EditText) view(form, "cvc");
        assertEquals(res(form, "op_incorrect"), shadowOf(cvc.getCompoundDrawables()[2]).getCreatedFromResId());
        type(form, "cvc", "123");
        // Three digits pass: the button turns red and the mark is removed.
        assertTrue(pay.isEnabled());
        assertEquals(res(form, "button_red"), shadowOf(pay.getBackground()).getCreatedFromResId());
        assertNull(cvc.getCompoundDrawables()[2]);
        // 51 characters make the holder name invalid.
        type(form, "card_holder", new String(new char[51]).replace('\0', 'x'));
        assertFalse(pay.isEnabled());
        Drawable mark = ((EditText) view(form, "card_holder")).getCompoundDrawables()[2];
        assertEquals(res(form, "op_incorrect"), shadowOf(mark).getCreatedFromResId());
    }

    @Test
    public void eachBackendReachesItsOwnUrl() throws Exception {
        Merchant merchant = merchant();
        // The asserts need one backend to fail on URL_TEST and another to succeed through
        // URL_PROD, which still points at GatewayStub.
        OPConstants.URL_TEST = "https://localhost:1/"; // nothing answers there
        for (OPActivity.Backend backend : OPActivity.Backend.values()) {
            merchant.sendHiddenNewRequest(order(OPPayType.NewPayment, 700, card(OPBrand.VISA, "4111111111111111", "123")),
                    ExampleMerchantActivity.credentials(), backend);
            // The hidden activity finishes in both cases, and back delivers each result.
            back(next(merchant), merchant);
        }
        assertEquals(OPErrorAction.CONNECTION_ERROR, merchant.error);
        assertEquals(5, merchant.response.getStatusId());
    }

    @Test
    public void noAnswerShowsTheErrorAndKeepsTheForm() throws Exception {
        Merchant merchant = merchant();
        OPConstants.URL_TEST = "https://localhost:1/"; // nothing answers there
        merchant.pay("order-offline", 100, "EUR");
        OPCreditCardActivity form = pick(next(merchant), 1);
        fillCard(form, "Jane Doe", "4111111111111111", "123");
        click(form, "buy_button");
        assertFalse(form.isFinishing());
        assertEquals(text(form, "msg_error4_body"), latestAlert());
        // After a connection failure the form stays with msg_error4_body, and the button is
        // enabled for a retry.
        assertTrue(view(form, "buy_button").isEnabled());
    }

    static int id(Activity activity, String name) {
        return OPUtils.getResId(activity, OPUtils.resTypes.ID, name);
    }

    /**
     * Looks up a drawable resource id by name, to compare with what a drawable was created from.
     */
    static int res(Activity activity, String drawable) {
        return OPUtils.getResId(activity, OPUtils.resTypes.DRAWABLE, drawable);
    }
}
