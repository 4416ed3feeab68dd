/*
 * Runs a payment flow for a host activity. A subclass calls sendNewRequest or sendHiddenNewRequest
 * with pay data, credentials and a backend, and learns the outcome through onResultSuccess,
 * onResultError or onResultCancel. Each request is checked first. The pay type and card brand then
 * decide which activity starts: the order selection screen, a credit card or direct debit details
 * screen, or the hidden activity that skips user input. Results come back through
 * onActivityResult, which routes them by status; a cancelled or refused alias payment restarts
 * through payment selection. setResponse works the other way round, turning a server response into
 * this activity's own result.
 */
package com.op.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.op.android.card.OPBrand;
import com.op.android.card.OPCardListItem;
import com.op.android.card.OPCardType;
import com.op.android.card.OPCredentials;
import com.op.android.card.OPPayData;
import com.op.android.card.OPPayType;
import com.op.android.net.OPActionStatus;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPServerResponse;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPUtils;
import com.op.android.utils.OPVisualMaster;

import java.util.ArrayList;
import java.util.List;

public abstract class OPActivity extends AbstractOPResponseActivity {

	private static final String TAG = OPActivity.class.getName();

	private static boolean HIDDEN_MODE = false;

	/**
	 * Card list set by the four-argument sendNewRequest. getCards uses the full list instead when
	 * this is null or empty.
	 */
	private List<OPCardListItem> _payMethods;
	/**
	 * Set to this activity in onCreate and used for dialogs and string lookups, so those calls
	 * need onCreate to have run.
	 */
	private Context context;
	/**
	 * One-shot text: addStartupMessageToIntent puts it on the next launched intent and then clears
	 * it.
	 */
	private String _startupMsg;

	/**
	 * When true, the next sendNewRequest skips the pay-type switch and opens payment selection. It
	 * is set when an alias payment is retried.
	 */
	private boolean _doPaymentSelectionWithAlias;

	/**
	 * Request codes for startActivityForResult. onActivityResult never reads the request code, so
	 * results are told apart only by the returned data.
	 */
	private static final int ACTIVITY_PAYMENT = 123123;
	private static final int ACTIVITY_ALIAS = 97234;
	private static final int ACTIVITY_3D_SEC = 3245;
	private static final int ACTIVITY_HIDDEN_PAYMENT = 83746;
	private static final int ACTIVITY_HIDDEN_ALIAS = 1028376;

	public static String PACKAGE_NAME;

	/**
	 * Static, so it is shared by all instances. Each request method writes it from the chosen
	 * Backend, and an alias restart reads it so the retry goes to the same backend.
	 */
	public static boolean isProduction;

	/**
	 * Called when the flow ended with an error.
	 */
	protected abstract void onResultError(OPPayType payType, OPErrorAction errorAction);

	/**
	 * Called when the flow ended successfully.
	 */
	protected abstract void onResultSuccess(OPServerResponse response);

	/**
	 * Called when the flow was cancelled.
	 */
	protected abstract void onResultCancel();

	/**
	 * Enum to select the backend, where to redirect the request to
	 * 
	 * 
	 */
	public enum Backend {

		/**
		 * Redirect the requests to the test backend
		 */
		TEST,

		/**
		 * Redirect the requests to the production backend
		 */
		PRODUCTION;

	}

	/**
	 * When this method is overridden in a sub class the {@link OPVisualMaster}
	 * will be added to methods, which will start a new
	 * {@link Activity}::startActivtyForResult(Intent,int) is called.
	 * 
	 * 
	 * @return for the colorization of the row backgrounds
	 * 
	 */
	protected OPVisualMaster getVisualMaster() {
		return null;
	}

	/**
	 * Prefers the subclass scheme and otherwise builds a default, so callers of this method get a
	 * non-null scheme whenever the default is used.
	 */
	private OPVisualMaster getMyVisualMaster() {
		if (getVisualMaster() != null) {
			return getVisualMaster();
		} else {
			return getDefaultVisual();
		}
	}

	/**
	 * Default row colours are light blue for even rows and white for odd rows.
	 */
	private OPVisualMaster getDefaultVisual() {
		OPVisualMaster visual = new OPVisualMaster();
		visual.setEvenColor(Color.rgb(210, 225, 248));
		visual.setOddColor(Color.WHITE);
		return visual;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PACKAGE_NAME = getApplicationContext().getPackageName();
		this.context = this;
	}

	/**
	 * Builds a fresh list of eleven items on every call, so a caller can change the result without
	 * affecting later calls.
	 */
	public static ArrayList<OPCardListItem> getAllCardsArrayList() {
		ArrayList<OPCardListItem> cards = new ArrayList<OPCardListItem>();
		cards.add(OPCardListItem.createAmericanExpress());
		cards.add(OPCardListItem.createVisaCard());
		cards.add(OPCardListItem.createMasterCard());
		cards.add(OPCardListItem.createDinersClub());
		cards.add(OPCardListItem.createJcb());
		cards.add(OPCardListItem.createDirectdebitsDe());
		cards.add(OPCardListItem.createDirectdebitsNl());
		cards.add(OPCardListItem.createDirectdebitsAt());
		cards.add(OPCardListItem.createMaestro());
		cards.add(OPCardListItem.createBcmc());
		cards.add(OPCardListItem.createPostFinance());
		return cards;
	}

	/**
	 * With this method the {@link List} of {@link OPCardListItem} is returned ,
	 * which is used in the {@link OPNewOrderActivity}.
	 * 
	 * @return {@link List} of {@link OPCardListItem} to display in the
	 *         {@link OPNewOrderActivity}
	 * 
	 * 
	 */

	public static List<OPCardListItem> getAllCards() {
		return getAllCardsArrayList();
	}

	/**
	 * Returns the first problem found, or null when the data may be sent. Example: amount 10 with
	 * currency "EURO" passes the order id and amount checks but gives INCORRECT_CURRENCY, because
	 * the length is 4.
	 */
	private OPErrorAction checkAction(OPPayData payData) {
		if (null == payData.getPayType()) {
			return OPErrorAction.UNKNOWN_ACTION_TYPE;
		} else {
			// NewAlias needs only an order id. Every other type also needs an amount above zero
			// and a currency of exactly three characters.
			if (payData.getPayType() == OPPayType.NewAlias) {
				if (null == payData.getOrderId() || payData.getOrderId().equals(""))
					return OPErrorAction.EMPTY_PAYMENT_ID;
			} else {
				if (null == payData.getOrderId() || payData.getOrderId().equals(""))
					return OPErrorAction.EMPTY_PAYMENT_ID;
				if (payData.getAmount() <= 0)
					return OPErrorAction.EMPTY_AMOUNT;
				if (null == payData.getCurrency() || payData.getCurrency().equals(""))
					return OPErrorAction.INCORRECT_CURRENCY;
				// Both request methods call trimCurrency first, so a currency of " EUR " arrives
				// here as "EUR" and passes.
				if (payData.getCurrency().length() > 3 || payData.getCurrency().length() < 3)
					return OPErrorAction.INCORRECT_CURRENCY;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// A cancelled alias payment is not reported as a cancel. It restarts with the pay data and
		// credentials carried back in the returned intent, so the user can pick another method.
		if (resultCode == RESULT_CANCELED) {
			Log.i(TAG, "resultCode == RESULT_CANCELED");
			if (comingFromPaymentWithAlias(data)) {
				startPaymentSelectionWithAlias(data);
			} else {
				onResultCancel();
			}
		} else if (resultCode == RESULT_OK) {
			// On RESULT_OK the extras are expected to hold a "RESPONSE" parcelable, as setResponse
			// puts there.
			Bundle bundle = data.getExtras();
			OPServerResponse response = (OPServerResponse) bundle.getParcelable("RESPONSE");

			// For NewPayment, card holder and expiry are blanked before any callback sees the
			// response. The HTML answer is cleared for every type.
			deletePrivateCarddata(response);

			response.setHtmlAnswer("");
			switch (response.getStatus()) {
			case OK:
				// No success dialog is shown for NewAlias, but onResultSuccess is still called.
				if (response.getActionType() != OPPayType.NewAlias)
					OPUtils.openDialog(getMessageText("msg_success1_body"), context);
				onResultSuccess(response);
				break;
			case FAILD:
				switch (response.getErrorStatus()) {
				// An uncertain outcome shows its error text but is reported as success, so the
				// subclass has to read the error status itself.
				case AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN:
					OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), context);
					onResultSuccess(response);
					break;
				case AUTHORIZATION_REFUSED:
					// A refused alias payment keeps its error text as the startup message, and the
					// restarted selection screen shows it instead of a dialog.
					if (comingFromPaymentWithAlias(data)) {
						setStartupMessage(response.getErrorStatus().getErrorDescription(this));
						startPaymentSelectionWithAlias(data);
					} else {
						OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), context);
						onResultError(response.getActionType(), response.getErrorStatus());
					}
					break;
				case WEB3D_CANCEL:
					onResultError(response.getActionType(), response.getErrorStatus());
					break;
				default:
					onResultError(response.getActionType(), response.getErrorStatus());
					break;
				}
			default:
				break;
			}
		}
	}

	/**
	 * Looks up a string resource by name. Any exception leaves the result as "", so the dialog
	 * still opens but with empty text.
	 */
	private String getMessageText(String key) {
		String retval = "";
		try {
			retval = context.getString(OPUtils.getResId(context, OPUtils.resTypes.STRING, key));
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * Only NewPayment responses are cleared here; other pay types keep card holder and expiry.
	 */
	private void deletePrivateCarddata(OPServerResponse response) {
		if (response != null) {
			if (response.getActionType() == OPPayType.NewPayment) {
				response.setCardHolder("");
				response.setExpireDate("");
			}
		}
	}

	/**
	 * The restart goes through the three-argument sendNewRequest, so the card list set by an
	 * earlier four-argument call is reused.
	 */
	private void startPaymentSelectionWithAlias(Intent intent) {
		OPPayData paydata = (OPPayData) OPUtils.getParcelableFromIntent(intent, "PAY_DATA");
		_doPaymentSelectionWithAlias = true;
		sendNewRequest(paydata, (OPCredentials) OPUtils.getParcelableFromIntent(intent, "CREDENTIALS"),
				(isProduction) ? Backend.PRODUCTION : Backend.TEST);
	}

	private boolean comingFromPaymentWithAlias(Intent intent) {
		boolean retval = false;
		// Returns false when no pay data can be read from the intent.
		OPPayData payData = (OPPayData) OPUtils.getParcelableFromIntent(intent, "PAY_DATA");
		if (payData != null) {
			retval = payData.getPayType() == OPPayType.PaymentWithAlias;
		}
		return retval;
	}

	/**
	 * This method starts activity flow, on environment you want
	 * 
	 * @param payData
	 *            {@link OPPayData}, containing data, which will be payed
	 * 
	 * @param value
	 *            of type {@link Backend}
	 * 
	 * 
	 */
	public void sendNewRequest(OPPayData payData, OPCredentials credentials, List<OPCardListItem> cards, Backend value) {
		isProduction = value == Backend.PRODUCTION;
		// Stores the list and then delegates. Later calls to the three-argument form keep this
		// list until it is replaced.
		_payMethods = cards;
		sendNewRequest(payData, credentials, value);
	}

	/**
	 * This method starts activity flow, on environment you want, no selecting
	 * payment method
	 * 
	 * @param payData
	 *            {@link OPPayData}, containing data, which will be payed
	 * 
	 * @param value
	 *            of type {@link Backend}
	 * 
	 * 
	 */
	public void sendHiddenNewRequest(OPPayData payData, OPCredentials credentials, Backend value) {

		// The hidden path does not add the CARDS list to the bundle, because no selection screen
		// is shown.
		HIDDEN_MODE = true;

		isProduction = value == Backend.PRODUCTION;
		trimCurrency(payData);
		OPErrorAction isActionCorrect = checkAction(payData);
		if (null != isActionCorrect) {
			onResultError(payData.getPayType(), isActionCorrect);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("CREDENTIALS", credentials);
		bundle.putParcelable("PAY_DATA", payData);

		// Routing example: a NewPayment with a credit card brand not listed below and CVC "123"
		// goes straight to OPHiddenActivity. With a blank CVC it opens the details screen so the
		// user can enter one.
		switch (payData.getPayType()) {
		case NewAlias:
		case NewPayment:
		case NewPaymentWithSaveAlias:
			OPBrand brand = payData.getCard().getBrand();
			switch (brand) {
			case DIRECTDEBITS_AT:
			case DIRECTDEBITS_DE:
			case DIRECTDEBITS_NL:
			case BCMC: {
				Intent intent = new Intent(this, OPHiddenActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_HIDDEN_PAYMENT);
				break;
			}
			case POSTFINANCE: {
				// PostFinance gets its pay type rewritten by getPaymentTypeForRequest before the
				// hidden activity starts.
				payData.setPayType(getPaymentTypeForRequest(payData, false));
				Intent intent = new Intent(this, OPHiddenActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_HIDDEN_PAYMENT);
				break;
			}
			default: {
				if (!isNullOrEmpty(payData.getCard().getCVC())) {
					Intent intent = new Intent(this, OPHiddenActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTIVITY_HIDDEN_PAYMENT);
				} else {
					Intent intent = getIntentForPaymentDetails(payData, bundle);
					if (getMyVisualMaster() != null) {
						intent.putExtras(getMyVisualMaster().getVisualScheme());
					}
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTIVITY_PAYMENT);
				}
				break;
			}
			}
			break;

		case PaymentWithAlias:
			// The hidden alias path needs the CVC check to pass and a non-blank alias. Otherwise
			// the details screen opens so the user can complete the data.
			if (checkCvcForAliasPayment(payData) && !isNullOrEmpty(payData.getCard().getAlias())) {
				Intent intent = new Intent(this, OPHiddenActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_HIDDEN_ALIAS);
			} else {
				Intent intent = getIntentForPaymentDetails(payData, bundle);
				startActivityForResult(intent, ACTIVITY_ALIAS);
			}
			break;
		default:
			Log.e(TAG, "sendHiddenNewRequest unknow PayType:" + payData.getPayType());
			break;
		}
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	private boolean isNullOrEmpty(String string) {
		return string == null || string.trim().length() == 0;
	}

	/**
	 * Brands listed first need no CVC and always pass. Any other brand passes only with a
	 * non-blank CVC.
	 */
	private boolean checkCvcForAliasPayment(OPPayData payData) {
		boolean checkCVC;
		OPBrand brand = payData.getCard().getBrand();
		switch (brand) {
		case DIRECTDEBITS_AT:
		case DIRECTDEBITS_DE:
		case DIRECTDEBITS_NL:
		case BCMC:
		case POSTFINANCE:
			checkCVC = true;
			break;

		default:
			checkCVC = !isNullOrEmpty(payData.getCard().getCVC());
			break;
		}
		return checkCVC;
	}

	/**
	 * Trims in place, so the caller's pay data object changes.
	 */
	private void trimCurrency(OPPayData payData) {
		if (payData.getCurrency() != null) {
			payData.setCurrency(payData.getCurrency().trim());
		}
	}

	/**
	 * This method starts activity flow, on environment you want
	 * 
	 * @param payData
	 *            , {@link OPPayData}, containing data, which will be payed
	 * 
	 * @param value
	 *            ,
	 *            of type {@link Backend}
	 * 
	 * 
	 */
	public void sendNewRequest(OPPayData payData, OPCredentials credentials, Backend value) {
		HIDDEN_MODE = false;

		isProduction = value == Backend.PRODUCTION;

		trimCurrency(payData);
		OPErrorAction isActionCorrect = checkAction(payData);
		if (null != isActionCorrect) {
			onResultError(payData.getPayType(), isActionCorrect);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("PAY_DATA", payData);
		bundle.putParcelable("CREDENTIALS", credentials);
		// Copied into an ArrayList because putParcelableArrayList requires one.
		bundle.putParcelableArrayList("CARDS", new ArrayList<OPCardListItem>(getCards()));

		Intent intent = null;

		if (!_doPaymentSelectionWithAlias) {
			switch (payData.getPayType()) {
			case NewAlias:
			case NewPayment:
			case NewPaymentWithSaveAlias:
				intent = getIntentForPaymentSelection(bundle);
				startActivityForResult(intent, ACTIVITY_PAYMENT);
				break;

			case PaymentWithAlias:
				intent = getIntentForPaymentDetails(payData, bundle);
				startActivityForResult(intent, ACTIVITY_ALIAS);
				break;

			default:
				Log.e(TAG, "sendNewRequest unknown gePayType:" + payData.getPayType());
				break;
			}
		} else {
			// The flag is cleared before launching, so only one restart goes through selection.
			_doPaymentSelectionWithAlias = false;
			intent = getIntentForPaymentSelection(bundle);
			startActivityForResult(intent, ACTIVITY_PAYMENT);
		}

	}

	/**
	 * Any payment type other than CreditCard opens the direct debit screen. The visual scheme is
	 * added before the bundle, so bundle extras with the same key replace scheme values.
	 */
	private Intent getIntentForPaymentDetails(OPPayData payData, Bundle bundle) {
		Intent intent;

		if (payData.getCard().getPaymentType() == OPCardType.CreditCard) {
			intent = new Intent(this, OPCreditCardActivity.class);
		} else {
			intent = new Intent(this, OPDirectDebitActivity.class);
		}
		if (getMyVisualMaster() != null) {
			intent.putExtras(getMyVisualMaster().getVisualScheme());
		}
		intent.putExtras(bundle);
		// Charset, startup message, brand and payment type are added after the bundle for the
		// details screen to read.
		setCharset(intent, getCharset());
		addStartupMessageToIntent(intent);
		OPUtils.addParcelableToIntent(intent, OPConstants.PAYMENT_SELECTION_BRAND, payData.getCard()
				.getBrand());
		OPUtils.addParcelableToIntent(intent, OPConstants.PAYMENT_SELECTION_TYPE, payData.getCard()
				.getPaymentType());
		return intent;
	}

	/**
	 * Same order as the details intent but without brand or type, since the user picks those on
	 * this screen.
	 */
	private Intent getIntentForPaymentSelection(Bundle bundle) {
		Intent intent;
		intent = new Intent(this, OPNewOrderActivity.class);
		if (getMyVisualMaster() != null) {
			intent.putExtras(getMyVisualMaster().getVisualScheme());
		}
		intent.putExtras(bundle);
		setCharset(intent, getCharset());
		addStartupMessageToIntent(intent);
		return intent;
	}

	/**
	 * Caller-supplied cards win; otherwise every known card is offered.
	 */
	private List<OPCardListItem> getCards() {
		if (_payMethods == null || _payMethods.isEmpty()) {
			return getAllCards();
		} else {
			return _payMethods;
		}
	}

	@Override
	public void setError(OPServerResponse response) {
		Log.e(TAG, "response=" + response);
		if (null == response) {
			Log.d(TAG, "response == null");
		}
		if (null == response.getErrorStatus()) {
			Log.e(TAG, "response.getErrorStatus() == null");
		}
		if (null == response.getErrorStatus().getErrorDescription(this)) {
			Log.e(TAG, "response.getErrorStatus().getErrorDescription(this) == null");
		}
		if (null == context) {
			Log.e(TAG, "mContext == null");
		}
		OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), context);
	}

	/**
	 * android.app.Activity::setResult(int, Intent)
	 */
	@Override
	public void setResponse(OPServerResponse response) {
		// For OK, the response becomes a RESULT_OK result; finishing is left to the subclass.
		if (response.getStatus() == OPActionStatus.OK) {

			Bundle bundle = new Bundle();
			bundle.putParcelable("RESPONSE", response);

			Intent data = new Intent();
			data.putExtras(bundle);
			setResult(RESULT_OK, data);

		} else {

			if (response.getStatus() == OPActionStatus.WEB_3D) {
				// The base64 HTML answer is decoded for the web flow. Its result returns through
				// onActivityResult of this activity.
				Intent intent = new Intent(this, OPWebflowActivity.class);
				intent.putExtra("HTML", OPUtils.decodeBase64(response.getHtmlAnswer()));
				startActivityForResult(intent, ACTIVITY_3D_SEC);

			} else if (response.getStatus() == OPActionStatus.FAILD) {
				// Refused and uncertain outcomes are returned as RESULT_OK with the response, and
				// the activity finishes, so the caller's FAILD branch can decide what to show.
				// Other failures only show a dialog and keep this activity open.
				if (response.getErrorStatus() == OPErrorAction.AUTHORIZATION_REFUSED
						|| response.getErrorStatus() == OPErrorAction.AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN) {

					Bundle bundle = new Bundle();
					bundle.putParcelable("RESPONSE", response);

					Intent data = new Intent();
					data.putExtras(bundle);
					setResult(RESULT_OK, data);
					finish();

				} else {
					Log.d(TAG, response.toString());
					OPUtils.openDialog(response.getErrorStatus().getErrorDescription(this), context);
				}
			}

		}

	}

	private void setStartupMessage(String msg) {
		_startupMsg = msg;
	}

	/**
	 * Skips blank messages and clears the message after use, so each message reaches exactly one
	 * intent.
	 */
	private void addStartupMessageToIntent(Intent intent) {
		if (_startupMsg == null || _startupMsg.trim().length() == 0) {
			return;
		}
		OPUtils.addStringToIntent(intent, "STARTUP_MSG", _startupMsg);
		_startupMsg = null;
	}
}
