/*
 * A merchant checkout screen built on OPActivity. pay fills an OPPayData for a fresh payment and
 * hands it, with fixed credentials, to sendNewRequest against Backend.TEST. The library later
 * calls onResultSuccess, onResultError or onResultCancel, and each writes one line into the
 * TextView that onCreate makes the whole content. getOutcome reads that line back, so onCreate
 * must have run before it or any callback.
 */
package com.op.android.example;

import android.os.Bundle;
import android.widget.TextView;

import com.op.android.activities.OPActivity;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPServerResponse;

/**
 * Example of a merchant app's checkout screen: it pays one order with the library and shows how
 * the payment ended. The credentials are those of the gateway stand-in's merchant account
 * (stubs/gateway.properties); a real app uses its own.
 */
public class ExampleMerchantActivity extends OPActivity {

	/**
	 * Set only in onCreate; it is null before that.
	 */
	private TextView outcome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		outcome = new TextView(this);
		setContentView(outcome);
	}

	/** Opens the library's payment selection for an order of the given amount in cents. */
	public void pay(String orderId, int amount, String currency) {
		OPPayData payData = new OPPayData();
		payData.setOrderId(orderId);
		payData.setAmount(amount);
		payData.setCurrency(currency);
		payData.setPayType(OPPayType.NewPayment);
		// The backend is always TEST, whatever the amount or currency.
		sendNewRequest(payData, credentials(), Backend.TEST);
	}

	/**
	 * Builds a new OPCredentials on every call, so a caller may change one (tests call
	 * setPassphrase) without affecting the next call.
	 */
	public static OPCredentials credentials() {
		return new OPCredentials("merchant1", "api_user", "api_secret", "Phrase-For-Sha1!");
	}

	public CharSequence getOutcome() {
		return outcome.getText();
	}

	@Override
	protected void onResultSuccess(OPServerResponse response) {
		outcome.setText("Paid: PAYID " + response.getPayId() + ", status " + response.getStatusId() + ", amount "
				+ response.getAmount() + " " + response.getCurrency() + ", brand " + response.getBrand()
				+ ", alias " + response.getAlias());
	}

	@Override
	protected void onResultError(OPPayType payType, OPErrorAction errorAction) {
		outcome.setText("Not paid: " + errorAction);
	}

	@Override
	protected void onResultCancel() {
		outcome.setText("Cancelled");
	}
}
