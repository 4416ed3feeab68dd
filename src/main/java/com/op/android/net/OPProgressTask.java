/*
 * An AsyncTask that runs one gateway exchange. onPreExecute shows a progress dialog on the main
 * thread. doInBackground builds an OPSender and sends one of three things: a state query, the
 * request named by the pay type, or, for NewPaymentWithSaveAlias, an alias creation followed by a
 * payment with that alias. A successful payment can optionally be followed by a state query.
 * onPostExecute closes the dialog and hands the answer to the activity. The setters must be called
 * before execute, because the worker thread reads the fields.
 */
package com.op.android.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.op.android.activities.AbstractOPResponseActivity;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;

/**
 * Sends one request through {@link OPSender} off the main thread behind a progress dialog, and
 * hands the answer to the activity's setResponse, or to its setError when the request failed.
 */
public class OPProgressTask extends AsyncTask<Void, Void, OPServerResponse> {

	private static final String TAG = OPProgressTask.class.getName();

	public enum RequestType {
		/** Send the request that the pay type of the pay data names. */
		REQUEST,
		/** Ask for the state of the payment with the given PAYID. */
		CHECK_PAYMENT
	}

	private final AbstractOPResponseActivity activity;
	private final OPPayData payData;
	private final String payId;
	private final OPCredentials credentials;
	private final Context context;
	private final String charset;
	/**
	 * REQUEST by default. payId is read only for CHECK_PAYMENT.
	 */
	private RequestType requestType = RequestType.REQUEST;
	private boolean cardNumberChanged;
	private boolean payMethodNeedsCheck;
	private ProgressDialog dialog;

	public OPProgressTask(AbstractOPResponseActivity activity, OPPayData payData, OPCredentials credentials,
			Context context) {
		this(activity, payData, null, credentials, context);
	}

	public OPProgressTask(AbstractOPResponseActivity activity, OPPayData payData, String payId,
			OPCredentials credentials, Context context) {
		this.activity = activity;
		this.payData = payData;
		this.payId = payId;
		this.credentials = credentials;
		this.context = context;
		// The charset is read once, here, from the activity.
		this.charset = activity.getCharset();
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	public void setCardNumberChanged(boolean cardNumberChanged) {
		this.cardNumberChanged = cardNumberChanged;
	}

	/**
	 * When set, a successful payment is followed by a request for its state, and that state is
	 * the answer handed on.
	 */
	public void setPayMethodNeedsCheck(boolean payMethodNeedsCheck) {
		this.payMethodNeedsCheck = payMethodNeedsCheck;
	}

	@Override
	protected void onPreExecute() {
		// The four-argument show makes an indeterminate dialog with no title or message that the
		// user cannot cancel.
		dialog = ProgressDialog.show(context, null, null, true);
	}

	@Override
	protected OPServerResponse doInBackground(Void... params) {
		OPSender sender = new OPSender();
		sender.setCardNumberChanged(cardNumberChanged);
		try {
			if (requestType == RequestType.CHECK_PAYMENT) {
				return sender.sendPaymentCheck(payData, payId, credentials, context, charset);
			}
			OPServerResponse response;
			// payData is changed in place. After this branch its pay type is PaymentWithAlias and
			// its card holds the new alias and the masked number, which the caller's object shows
			// too.
			if (payData.getPayType() == OPPayType.NewPaymentWithSaveAlias) {
				// The alias is created first; only a created alias is then paid with.
				payData.setPayType(OPPayType.NewAlias);
				response = sender.sendRequest(payData, credentials, context, charset);
				// A failed alias creation is returned as it is, and no payment is attempted.
				if (response.getStatus() != OPActionStatus.OK) {
					return response;
				}
				payData.setPayType(OPPayType.PaymentWithAlias);
				payData.getCard().setAlias(response.getAlias());
				payData.getCard().setCardNumber(response.getMaskedCard());
				// The card number now holds the masked value from the answer, so the alias payment
				// is told the number was not changed.
				sender.setCardNumberChanged(false);
			}
			response = sender.sendRequest(payData, credentials, context, charset);
			// Only an OK payment is checked. WEB_3D and failed answers pass on unchanged.
			if (payMethodNeedsCheck && response.getStatus() == OPActionStatus.OK) {
				response = sender.sendPaymentCheck(payData, response.getPayId(), credentials, context, charset);
			}
			return response;
		} catch (Exception e) {
			Log.e(TAG, "request failed", e);
			OPServerResponse response = new OPServerResponse(OPActionStatus.FAILD, payData.getPayType());
			response.setErrorStatus(OPErrorAction.CONNECTION_ERROR);
			return response;
		}
	}

	@Override
	protected void onPostExecute(OPServerResponse response) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// Only CONNECTION_ERROR goes to setError. Gateway refusals reach setResponse with their
		// own status.
		if (response.getErrorStatus() == OPErrorAction.CONNECTION_ERROR) {
			activity.setError(response);
		} else {
			activity.setResponse(response);
		}
	}
}
