/*
 * Maps a gateway STATUS number and the request's pay type to one of four outcomes. getActionStatus
 * never returns WEB_AUTH.
 */
package com.op.android.net;

import com.op.android.card.OPPayType;

/**
 * Outcome of one gateway request, derived from the STATUS that the gateway answers.
 */
public enum OPActionStatus {
	OK,
	FAILD,
	WEB_3D,
	WEB_AUTH;

	/**
	 * The alias gateway (NewAlias) answers 0 for a created alias. Payments answer 5 (authorised)
	 * or 9 (requested) for success and 46 when 3-D Secure identification is needed. Anything else
	 * has failed.
	 */
	public static OPActionStatus getActionStatus(int status, OPPayType payType) {
		// Alias creation knows only success or failure, so 46 gives FAILD here and never WEB_3D.
		if (payType == OPPayType.NewAlias) {
			return status == 0 ? OK : FAILD;
		}
		switch (status) {
		case 5:
		case 9:
			return OK;
		case 46:
			return WEB_3D;
		default:
			return FAILD;
		}
	}
}
