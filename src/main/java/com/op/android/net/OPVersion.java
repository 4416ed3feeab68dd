package com.op.android.net;

/**
 * Builds the library version identifier: module, partner and OS identifiers
 * followed by the build number, zero-padded to five characters.
 */
class OPVersion {

	static private String ciBuildNumber = "120";

	private static final String MODULE_IDENTIFIER = "IA";
	private static final String PARTNER_IDENTIFIER = "OG";
	private static final String OS_IDENTIFIER = "A";
	// used when no build number is set
	private static final String DEFAULT_BUILD_NUMBER = "00DEV";

	static String paymentLibraryVersionIdentifier() {
		// An empty build number is replaced in the static field itself, so later calls see the
		// default.
		if (ciBuildNumber.equals(""))
			ciBuildNumber = DEFAULT_BUILD_NUMBER;
		// "%5.5s" pads on the left to five characters and cuts longer values to five; the padding
		// spaces then become zeros, e.g. "120" gives "IAOGA00120".
		return MODULE_IDENTIFIER + PARTNER_IDENTIFIER + OS_IDENTIFIER + String.format("%5.5s", ciBuildNumber).replace(' ', '0');
	}

}
