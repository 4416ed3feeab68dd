/*
 * Holds one web flow outcome (accepted, declined or technical error) in a Serializable object,
 * which setResult can replace later.
 */
package com.op.android.net;

import java.io.Serializable;

public class OPWebflowResultWrapper implements Serializable {
	public enum OPWebflowResult {
		ACCEPTED,
		DECLINED,
		TECHNICAL_ERROR
	}

	private OPWebflowResult _webflowResult;

	public OPWebflowResultWrapper(OPWebflowResult result) {
		_webflowResult = result;
	}

	public OPWebflowResult getResult() {
		return _webflowResult;
	}

	public void setResult(OPWebflowResult result) {
		_webflowResult = result;
	}

}
