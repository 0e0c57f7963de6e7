/*
 * Holds one payment order built from server JSON, plus its outcome once known. The constructor
 * copies the trade number and activity URL, then flattens the nested sign_message object into a
 * single &-joined string of key="value" pairs that getSignString returns. PayResult splits a raw
 * ';'-separated result string into status, result and memo. The result is attached later, through
 * parsePayResult or setPayResult, and read back with getPayResultObject.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public class AliPayInfo extends PayInfoBase {
	private static final String tag = "AliPayInfo";

	public static class PayResult {
		public static final String STATUS_SUCCESS = "9000";
		public static final String STATUS_ERROR = "4000";
		public static final String STATUS_CANCELLED = "6001";
		public static final String STATUS_PROCESSING = "8000";
		public static final String STATUS_NETWORK_ERROR = "6002";

		private String resultStatus;
		private String result;
		private String memo;

		/**
		 * Splits the input on ';' and matches each segment by its prefix. A null or empty input
		 * leaves all three fields null.
		 */
		public PayResult(String rawResult) {
			if (!TextUtils.isEmpty(rawResult)) {
				String[] resultParams = rawResult.split(";");
				for (String resultParam : resultParams) {
					if (resultParam.startsWith("resultStatus")) {
						resultStatus = extractField(resultParam, "resultStatus");
					}
					if (resultParam.startsWith("result")) {
						result = extractField(resultParam, "result");
					}
					if (resultParam.startsWith("memo")) {
						memo = extractField(resultParam, "memo");
					}
				}
			}
		}

		/**
		 * Returns the text between "name={" and the last '}' in the segment. For example,
		 * "memo={ok}" with the name "memo" gives "ok".
		 */
		private String extractField(String rawField, String fieldName) {
			String leftBracket = fieldName + "={";
			int leftBracketIdx = rawField.indexOf(leftBracket);
			int rightBracketIdx = rawField.lastIndexOf("}");
			return rawField.substring(leftBracketIdx + leftBracket.length(),
					rightBracketIdx);
		}

		public String getResultStatus() {
			return resultStatus;
		}

		public String getMemo() {
			return memo;
		}

		public String getResult() {
			return result;
		}

		@Override
		public String toString() {
			// Uses the same key={value} segments joined by ';' that the constructor splits.
			return "resultStatus={" + resultStatus + "};memo={" + memo
					+ "};result={" + result + "}";
		}
	}

	public AliPayInfo(JSONObject objAliPayInfo, PayRequest payRequest) {
		super(objAliPayInfo, payRequest);

		try {
			outTradeNo = objAliPayInfo.optString("out_trade_no");
			activityUrl = objAliPayInfo.optString("activity_url");
			JSONObject objTrisInfo = objAliPayInfo.optJSONObject("sign_message");
			// When sign_message is absent, signString keeps its default of null. When it is
			// present, optString yields "" for each missing key, so every pair is still written; a
			// missing partner gives &partner="".
			if (objTrisInfo != null) {
				signString = "";
				// order info
				signString += "_input_charset=\""
						+ objTrisInfo.optString("_input_charset") + "\"";
				// The keys follow a fixed alphabetical order, and sign and sign_type come last.
				// Reordering them or changing the quoting changes the resulting string.
				signString += "&body=\"" + objTrisInfo.optString("body") + "\"";
				signString += "&notify_url=\""
						+ objTrisInfo.optString("notify_url") + "\"";
				signString += "&out_trade_no=\""
						+ objTrisInfo.optString("out_trade_no") + "\"";
				signString += "&partner=\"" + objTrisInfo.optString("partner")
						+ "\"";
				signString += "&payment_type=\""
						+ objTrisInfo.optString("payment_type") + "\"";
				signString += "&seller_id=\""
						+ objTrisInfo.optString("seller_id") + "\"";
				signString += "&service=\"" + objTrisInfo.optString("service") + "\"";
				signString += "&subject=\"" + objTrisInfo.optString("subject")
						+ "\"";
				signString += "&total_fee=\""
						+ objTrisInfo.optString("total_fee") + "\"";
				signString += "&sign=\"" + objTrisInfo.optString("sign")
						+ "\"" + "&sign_type=\""
						+ objTrisInfo.optString("sign_type") + "\"";
			}

		} catch (Exception e) {
			// A failure here is only logged, and any fields set before it keep their values.
			LogUtil.error(tag, "constructing AlipayInfo, error " + e);

		}
	}

	private String signString;
	private PayResult payResult;

	public String getSignString() {
		return signString;
	}

	public void setPayResult(PayResult payResult) {
		this.payResult = payResult;
	}

	public void setSignString(String signString) {
		this.signString = signString;
	}

	public PayResult getPayResultObject() {
		return payResult;
	}

	public void parsePayResult(String resultstring) {
		// Replaces any earlier result with a fresh parse of the given string.
		payResult = new PayResult(resultstring);
	}
}
