/*
 * Tests the payment gateway helpers against fixed inputs. OPActionStatus and OPErrorAction turn
 * numeric gateway codes into actions. OPPrepareSendData builds the request maps for card,
 * direct-debit, alias and payment-check calls, each with its SHASIGN value. OPXMLParser reads
 * attributes and child text from a response. Every request test starts from the payData helper and
 * the shared CREDENTIALS, and the error-text test must set OPActivity.PACKAGE_NAME before it asks
 * for a description.
 */
package com.op.android.net;

import static org.junit.Assert.*;

import android.content.Context;

import com.op.android.activities.OPActivity;
import com.op.android.card.OPBrand;
import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {

    /**
     * The first value is expected back as PSPID and the third as PSWD in the payment-check
     * request; the fourth is the passphrase the expected SHASIGN depends on.
     */
    private static final OPCredentials CREDENTIALS = new OPCredentials("merchant1", "api_user", "api_secret", "Phrase-For-Sha1!");

    /**
     * Builds a new card and order on every call, so a test can change its copy without affecting
     * the others; the expiry "1230" is sent unchanged as ED.
     */
    static OPPayData payData(OPBrand brand, String number) {
        OPCardPrototype card = new OPCardPrototype();
        card.setBrand(brand);
        card.setCardNumber(number);
        card.setCardHolder("Jane Doe");
        card.setExpiryDate("1230");
        card.setCVC("123");
        OPPayData payData = new OPPayData();
        payData.setOrderId("order-7");
        payData.setAmount(1250);
        payData.setCurrency("EUR");
        payData.setCard(card);
        return payData;
    }

    @Test
    public void gatewayStatusGivesTheActionStatus() {
        // For NewAlias, status 0 is OK and 5 fails, the reverse of the payment types below, so the
        // result depends on the pay type as well as the number.
        assertEquals(OPActionStatus.OK, OPActionStatus.getActionStatus(0, OPPayType.NewAlias));
        assertEquals(OPActionStatus.FAILD, OPActionStatus.getActionStatus(5, OPPayType.NewAlias));
        for (OPPayType payment : new OPPayType[] {OPPayType.NewPayment, OPPayType.PaymentWithAlias}) {
            assertEquals(OPActionStatus.OK, OPActionStatus.getActionStatus(5, payment));
            assertEquals(OPActionStatus.OK, OPActionStatus.getActionStatus(9, payment));
            // 46 is the one status here that leads to WEB_3D; for payments, 0 and 2 fail while 5
            // and 9 succeed.
            assertEquals(OPActionStatus.WEB_3D, OPActionStatus.getActionStatus(46, payment));
            assertEquals(OPActionStatus.FAILD, OPActionStatus.getActionStatus(0, payment));
            assertEquals(OPActionStatus.FAILD, OPActionStatus.getActionStatus(2, payment));
        }
    }

    @Test
    public void gatewayStatusGivesTheErrorActionAndItsText() {
        // Maps each error code to the action expected for it: 2 and 93 share
        // AUTHORIZATION_REFUSED, and four codes share the uncertain-payment action.
        Map<Integer, OPErrorAction> expected = new HashMap<>();
        expected.put(1, OPErrorAction.WEB3D_CANCEL);
        expected.put(2, OPErrorAction.AUTHORIZATION_REFUSED);
        expected.put(93, OPErrorAction.AUTHORIZATION_REFUSED);
        for (int uncertain : new int[] {51, 52, 91, 92}) {
            expected.put(uncertain, OPErrorAction.AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN);
        }
        expected.put(0, OPErrorAction.INVALID_DATA);
        // Each entry is checked on its own, so the HashMap's iteration order does not matter.
        for (Map.Entry<Integer, OPErrorAction> e : expected.entrySet()) {
            assertEquals(e.getValue(), OPErrorAction.getErrorAction(e.getKey()));
        }
        Context context = RuntimeEnvironment.getApplication();
        // This static field is set from the test context before any getErrorDescription call;
        // because it is static, it stays set for the rest of the run.
        OPActivity.PACKAGE_NAME = context.getPackageName();
        assertEquals("The payment was refused. Please use another card or payment method.",
                OPErrorAction.AUTHORIZATION_REFUSED.getErrorDescription(context));
        // Only the start of the connection-error text is fixed, so the rest of that text can
        // change without failing the test.
        assertTrue(OPErrorAction.CONNECTION_ERROR.getErrorDescription(context).startsWith("The payment server"));
    }

    @Test
    public void newCardPaymentIsSignedOverEveryParameter() {
        // The two trailing arguments are null in most calls here; prepareNewAliasCreditCard is the
        // one that passes "UTF-8" in that position.
        HashMap<String, String> request = OPPrepareSendData.prepareNewPaymentCreditCard(
                payData(OPBrand.VISA, "4111111111111111"), CREDENTIALS, null, null);
        assertEquals("4111111111111111", request.get("CARDNO"));
        assertEquals("1230", request.get("ED"));
        assertEquals("VISA", request.get("BRAND"));
        assertEquals("Y", request.get("FLAG3D"));
        assertEquals("paylib://redirect/decline", request.get("DECLINEURL"));
        assertEquals("IAOGA00120", request.get("VERSION"));
        // 19 entries are the 18 signed parameters plus SHASIGN itself; adding or removing a
        // parameter changes both this count and the signature.
        assertEquals(19, request.size());
        // SHA-1 of the 18 parameters, each as KEY=value plus the passphrase, in key order
        assertEquals("08029F21DE663F64845758821282D269B02901CC", request.get("SHASIGN"));
    }

    @Test
    public void directDebitSendsAccountWithBankCodeAndOwnerAddress() {
        OPPayData payData = payData(OPBrand.DIRECTDEBITS_DE, "1234567890");
        payData.getCard().setBlz("37040044");
        payData.getCard().setAddress("Hauptstr. 1");
        payData.getCard().setZip("10115");
        payData.getCard().setCity("Berlin");
        HashMap<String, String> request = OPPrepareSendData.prepareNewPaymentDebitCard(payData, CREDENTIALS, null, null);
        // CARDNO joins the account number, the literal "BLZ" and the bank code: "1234567890" +
        // "BLZ" + "37040044".
        assertEquals("1234567890BLZ37040044", request.get("CARDNO"));
        assertEquals("Direct Debits DE", request.get("BRAND"));
        assertEquals("Hauptstr. 1", request.get("OWNERADDRESS"));
        assertEquals("10115", request.get("OWNERZIP"));
        assertEquals("Berlin", request.get("OWNERTOWN"));
        // Unlike the credit-card request, the direct-debit request carries no FLAG3D.
        assertNull(request.get("FLAG3D"));
    }

    @Test
    public void aliasPaymentSendsTheCardNumberOnlyWhenChanged() {
        OPPayData payData = payData(OPBrand.VISA, "XXXXXXXXXXXX1111");
        payData.getCard().setAlias("AL42");
        // The final flag decides whether CARDNO is sent with the alias; false leaves it out and
        // true includes the masked number.
        HashMap<String, String> kept = OPPrepareSendData.prepareAliasPaymentCreditCard(payData, CREDENTIALS, null, null, false);
        HashMap<String, String> changed = OPPrepareSendData.prepareAliasPaymentCreditCard(payData, CREDENTIALS, null, null, true);
        assertEquals("AL42", kept.get("ALIAS"));
        assertFalse(kept.containsKey("CARDNO"));
        assertEquals("XXXXXXXXXXXX1111", changed.get("CARDNO"));
        // The two signatures differ only because CARDNO is one of the signed parameters in one
        // request and absent from the other.
        assertNotEquals(kept.get("SHASIGN"), changed.get("SHASIGN"));
        assertFalse(OPPrepareSendData.prepareAliasPaymentDebitCard(payData, CREDENTIALS, null, null, false).containsKey("CARDNO"));
    }

    @Test
    public void newAliasAndPaymentCheckCarryTheirOwnParameters() {
        OPPayData payData = payData(OPBrand.VISA, "4111111111111111");
        // The alias request has accept and exception URLs and no AMOUNT, but it still carries the
        // full card number.
        HashMap<String, String> alias = OPPrepareSendData.prepareNewAliasCreditCard(payData, CREDENTIALS, null, "UTF-8");
        assertEquals("paylib://redirect/accept", alias.get("ACCEPTURL"));
        assertEquals("paylib://redirect/exception", alias.get("EXCEPTIONURL"));
        assertFalse(alias.containsKey("AMOUNT"));
        assertEquals("4111111111111111", alias.get("CARDNO"));

        // The second argument becomes PAYID; the check request sends PSPID and PSWD from the
        // credentials and no card number.
        HashMap<String, String> check = OPPrepareSendData.prepareCheckPayment(payData, "3001", CREDENTIALS, null, null);
        assertEquals("3001", check.get("PAYID"));
        assertEquals("merchant1", check.get("PSPID"));
        assertEquals("api_secret", check.get("PSWD"));
        assertFalse(check.containsKey("CARDNO"));

        // With an empty order id, ORDERID is left out of the request instead of being sent empty.
        payData.setOrderId("");
        assertFalse(OPPrepareSendData.prepareCheckPayment(payData, "3001", CREDENTIALS, null, null).containsKey("ORDERID"));
    }

    @Test
    public void xmlAnswerWithAndWithoutHtml() throws Exception {
        OPXMLParser parser = new OPXMLParser();
        // Attributes are read from the root element; getValue returns null when no child of that
        // name exists.
        Element plain = parser.getDomElement("<ncresponse PAYID=\"3001\" STATUS=\"5\"/>").getDocumentElement();
        assertEquals("5", plain.getAttribute("STATUS"));
        assertNull(parser.getValue(plain, "HTML_ANSWER"));
        Element secure = parser.getDomElement(
                "<ncresponse STATUS=\"46\"><HTML_ANSWER>PGZvcm0+</HTML_ANSWER></ncresponse>").getDocumentElement();
        // The child text is returned exactly as it appears in the XML, without any decoding.
        assertEquals("PGZvcm0+", parser.getValue(secure, "HTML_ANSWER"));
    }
}
