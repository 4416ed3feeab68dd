/*
 * Shared string constants: keys for extras and messages, redirect URLs for the web flow, and the
 * test and production endpoints with their service paths.
 */
package com.op.android.utils;

public class OPConstants {

	public static final String PAY_DATA = "PAY_DATA";
	public static final String CREDENTIALS = "CREDENTIALS";
	public static final String RESPONSE = "RESPONSE";
	public static final String CARDS = "CARDS";
	public static final String HTML = "HTML";
	public static final String RESULT_3D_SEC = "RESULT_3D_SEC";
	public static final String MODE_WEB_VIEW = "MODE_WEB_VIEW";
	public static final String MODE_WEB_AUTH = "MODE_WEB_AUTH";
	public static final String RESULT_WEB_AUTH = "RESULT_WEB_AUTH";

	public static final String EXTRA_VISUAL_MASTER = "VISUAL_MASTER"; 

	/**
	 * The stored key strings begin with CRD, not CARD, so lookups must use these constants rather
	 * than retype their names.
	 */
	public static final String CARD_WITH_OPTIONAL_CVC = "CRD_WITH_OPTIONAL_CVC";
	public static final String CARD_WITH_HIDDEN_CVC = "CRD_WITH_HIDDEN_CVC";

	public static final String KEY_CHARSET = "key_charset";

	/**
	 * Redirect targets under the paylib scheme, one for each outcome: accept, exception and
	 * decline.
	 */
	public static final String ACCEPTURL = "paylib://redirect/accept";
	public static final String EXCEPTIONURL = "paylib://redirect/exception";
	public static final String DECLINEURL = "paylib://redirect/decline";

	/**
	 * These endpoint fields are not final, so code can reassign them at runtime. The base URLs end
	 * in a slash, and the service paths are bare file names.
	 */
	public static String URL_TEST = "https://secure.ogone.com/ncol/test/";
	public static String URL_PROD = "https://secure.ogone.com/ncol/prod/";
	public static String SERVICE_PATH_ORDER_REQUEST = "orderdirect.asp";
	public static String SERVICE_PATH_ORDER_INFO = "querydirect.asp";
	public static String SERVICE_PATH_ALIAS_GATEWAY = "alias_gateway.asp";

	// Messages
	public static final String STARTUP_MSG = "STARTUP_MSG" ;
	public static final String HTML_DECODED = "HTML_DECODED";

	public static String PAYMENT_SELECTION_TYPE = "PAY_SEL_TYPE";
	public static String PAYMENT_SELECTION_BRAND = "PAY_SEL_BRAND";

	public static String BLZ_SEPARATOR = "BLZ";
}
