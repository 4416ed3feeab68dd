/*
 * Each constant carries the name of a string resource. getErrorAction maps a gateway STATUS to a
 * constant, and getErrorDescription looks that name up with OPUtils.getResId in the given Context.
 * All five data and login constants share msg_error_credentials_body.
 */
package com.op.android.net;

import android.content.Context;

import com.op.android.utils.OPUtils;

/**
 * Why a payment flow did not succeed: a check of the pay data before any request, or the STATUS
 * of a gateway answer.
 */
public enum OPErrorAction {
	UNKNOWN_ACTION_TYPE("msg_error_credentials_body"),
	EMPTY_PAYMENT_ID("msg_error_credentials_body"),
	EMPTY_AMOUNT("msg_error_credentials_body"),
	INCORRECT_CURRENCY("msg_error_credentials_body"),
	/** The gateway did not accept the data or the merchant's login (STATUS 0 and others). */
	INVALID_DATA("msg_error_credentials_body"),
	AUTHORIZATION_REFUSED("msg_error1_body"),
	AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN("msg_error2_body"),
	/** Cancelled by the customer, e.g. on the 3-D Secure page. */
	WEB3D_CANCEL("msg_error3_body"),
	/** No answer or an unreadable one. */
	CONNECTION_ERROR("msg_error4_body");

	private final String descriptionKey;

	OPErrorAction(String descriptionKey) {
		this.descriptionKey = descriptionKey;
	}

	public static OPErrorAction getErrorAction(int status) {
		switch (status) {
		case 1:
			return WEB3D_CANCEL;
		case 2:
		case 93:
			return AUTHORIZATION_REFUSED;
		case 51:
		case 52:
		case 91:
		case 92:
			return AUTHORIZATION_NOT_KNOWN_OR_PAYMENT_UNCERTAIN;
		// Every STATUS not listed, 0 included, falls to INVALID_DATA. This method never returns
		// the pre-request checks or CONNECTION_ERROR.
		default:
			return INVALID_DATA;
		}
	}

	public String getErrorDescription(Context context) {
		// The name is resolved on every call, so a name with no string resource fails here and not
		// when the enum loads.
		return context.getString(OPUtils.getResId(context, OPUtils.resTypes.STRING, descriptionKey));
	}
}
