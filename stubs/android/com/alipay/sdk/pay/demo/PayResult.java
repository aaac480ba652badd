// Stand-in for the Alipay payment SDK's PayResult (payment SDK, can't be had here): parses a result
// string "resultStatus={..};result={..};memo={..}".
package com.alipay.sdk.pay.demo;

public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={")) {
				resultStatus = getValue(part);
			} else if (part.startsWith("result={")) {
				result = getValue(part);
			}
		}
	}

	private String getValue(String part) {
		return part.substring(part.indexOf("={") + 2, part.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
