/*
 * Static builders assemble the parameter map for each kind of gateway request. base adds the
 * merchant login, ORDERID and VERSION, payment adds AMOUNT and CURRENCY, and the put helpers add
 * card, owner, 3-D Secure and redirect fields. Every builder ends in sign, which drops empty
 * values, upper-cases the keys and adds SHASIGN. The map returned is therefore a new one and not
 * the map built along the way.
 */
package com.op.android.net;

import android.content.Context;

import com.op.android.card.OPCardPrototype;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.utils.OPConstants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the parameters of each gateway request and signs them with SHASIGN.
 */
class OPPrepareSendData {

	private OPPrepareSendData() {
	}

	/**
	 * A new credit-card payment always sends CARDNO and asks for 3-D Secure with its redirect
	 * addresses.
	 */
	static HashMap<String, String> prepareNewPaymentCreditCard(OPPayData payData, OPCredentials credentials,
			Context context, String encoding) {
		HashMap<String, String> hm = payment(payData, credentials);
		putCard(hm, payData.getCard(), true);
		put3DSecure(hm);
		return sign(hm, credentials, encoding);
	}

	/**
	 * Debit payments add the owner's address fields and no 3-D Secure flags.
	 */
	static HashMap<String, String> prepareNewPaymentDebitCard(OPPayData payData, OPCredentials credentials,
			Context context, String encoding) {
		HashMap<String, String> hm = payment(payData, credentials);
		putCard(hm, payData.getCard(), true);
		putOwner(hm, payData.getCard());
		return sign(hm, credentials, encoding);
	}

	/**
	 * When cardNumberChanged is false, CARDNO is left out and only ALIAS identifies the card. When
	 * it is true, the newly typed number travels along with the alias.
	 */
	static HashMap<String, String> prepareAliasPaymentCreditCard(OPPayData payData, OPCredentials credentials,
			Context context, String encoding, boolean cardNumberChanged) {
		HashMap<String, String> hm = payment(payData, credentials);
		putCard(hm, payData.getCard(), cardNumberChanged);
		hm.put("ALIAS", payData.getCard().getAlias());
		put3DSecure(hm);
		return sign(hm, credentials, encoding);
	}

	static HashMap<String, String> prepareAliasPaymentDebitCard(OPPayData payData, OPCredentials credentials,
			Context context, String encoding, boolean cardNumberChanged) {
		HashMap<String, String> hm = payment(payData, credentials);
		putCard(hm, payData.getCard(), cardNumberChanged);
		putOwner(hm, payData.getCard());
		hm.put("ALIAS", payData.getCard().getAlias());
		return sign(hm, credentials, encoding);
	}

	/**
	 * Alias creation starts from base, so AMOUNT and CURRENCY are never sent. ACCEPTURL and
	 * EXCEPTIONURL still are.
	 */
	static HashMap<String, String> prepareNewAliasCreditCard(OPPayData payData, OPCredentials credentials,
			Context context, String encoding) {
		HashMap<String, String> hm = base(payData, credentials);
		putCard(hm, payData.getCard(), true);
		putRedirects(hm);
		return sign(hm, credentials, encoding);
	}

	static HashMap<String, String> prepareNewAliasDebitCard(OPPayData payData, OPCredentials credentials,
			Context context, String encoding) {
		HashMap<String, String> hm = base(payData, credentials);
		putCard(hm, payData.getCard(), true);
		putOwner(hm, payData.getCard());
		putRedirects(hm);
		return sign(hm, credentials, encoding);
	}

	/**
	 * The state query carries only the login, ORDERID, VERSION and the given PAYID.
	 */
	static HashMap<String, String> prepareCheckPayment(OPPayData payData, String paymentId, OPCredentials credentials,
			Context context, String encoding) {
		HashMap<String, String> hm = base(payData, credentials);
		hm.put("PAYID", paymentId);
		return sign(hm, credentials, encoding);
	}

	private static HashMap<String, String> base(OPPayData payData, OPCredentials credentials) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("PSPID", credentials.getPSPID());
		hm.put("USERID", credentials.getUSERID());
		hm.put("PSWD", credentials.getPassword());
		hm.put("ORDERID", payData.getOrderId());
		// VERSION is signed like any other field, so it must not change between building the map
		// and sending it.
		hm.put("VERSION", OPVersion.paymentLibraryVersionIdentifier());
		return hm;
	}

	private static HashMap<String, String> payment(OPPayData payData, OPCredentials credentials) {
		HashMap<String, String> hm = base(payData, credentials);
		// A null or empty amount string is dropped by sign, not sent as an empty field.
		hm.put("AMOUNT", payData.getAmountString());
		hm.put("CURRENCY", payData.getCurrency());
		return hm;
	}

	/**
	 * Direct debit sends account and BLZ joined; CARDNO is left out when an alias stands for it.
	 */
	private static void putCard(Map<String, String> hm, OPCardPrototype card, boolean withCardNumber) {
		if (withCardNumber) {
			hm.put("CARDNO", card.getCatenatedCardNumber());
		}
		hm.put("ED", card.getExpiryDate());
		hm.put("CVC", card.getCVC());
		hm.put("CN", card.getCardHolder());
		// Brand and payment type must be non-null, or toString throws before anything is signed.
		hm.put("BRAND", card.getBrand().toString());
		hm.put("PM", card.getPaymentType().toString());
	}

	private static void putOwner(Map<String, String> hm, OPCardPrototype card) {
		hm.put("OWNERADDRESS", card.getAddress());
		hm.put("OWNERZIP", card.getZip());
		hm.put("OWNERTOWN", card.getCity());
	}

	private static void put3DSecure(Map<String, String> hm) {
		hm.put("FLAG3D", "Y");
		hm.put("WIN3DS", "MAINW");
		// putRedirects adds ACCEPTURL and EXCEPTIONURL, so 3-D Secure requests carry all three
		// redirect addresses.
		putRedirects(hm);
		hm.put("DECLINEURL", OPConstants.DECLINEURL);
	}

	private static void putRedirects(Map<String, String> hm) {
		hm.put("ACCEPTURL", OPConstants.ACCEPTURL);
		hm.put("EXCEPTIONURL", OPConstants.EXCEPTIONURL);
	}

	/**
	 * Drops empty parameters, then adds SHASIGN: the upper-case hex SHA-1 of every parameter as
	 * KEY=value followed by the passphrase, in key order.
	 */
	private static HashMap<String, String> sign(HashMap<String, String> hm, OPCredentials credentials, String encoding) {
		// TreeMap orders keys in natural String order, and that order is the signing order. Keys
		// are upper-cased first so that they sort in one case.
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> entry : hm.entrySet()) {
			// Null and empty values are neither signed nor sent, so a card without a CVC simply
			// has no CVC parameter.
			if (entry.getValue() != null && entry.getValue().length() > 0) {
				sorted.put(entry.getKey().toUpperCase(Locale.US), entry.getValue());
			}
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			// Each pair is followed by the passphrase. For example, PSPID=m, ORDERID=o and
			// passphrase P give the text ORDERID=oPPSPID=mP.
			text.append(entry.getKey()).append('=').append(entry.getValue()).append(credentials.getPassphrase());
		}
		// Only the kept, upper-cased parameters are returned, plus SHASIGN.
		HashMap<String, String> signed = new HashMap<String, String>(sorted);
		signed.put("SHASIGN", sha1(text.toString(), encoding));
		return signed;
	}

	private static String sha1(String text, String encoding) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					text.getBytes(encoding == null || encoding.length() == 0 ? "ISO-8859-1" : encoding));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02X keeps leading zeros, so the 20-byte digest always gives 40 upper-case hex
				// characters.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both failures become unchecked exceptions, so the builders declare no checked
			// exceptions.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
