/*
 * Fills one charge record from server JSON through the base-class setters. Missing keys fall back
 * to the opt defaults of 0 or "", and any exception is logged.
 */
package unnamed;

import org.json.JSONObject;

public class ChargePayInfo extends ChargeInfoBase {
	private static final String tag = "LejentPayInfo";

	public ChargePayInfo(JSONObject objChargePayInfo) {
		try {
			setChargeNo(objChargePayInfo.optString("charge_no"));
			setChargeAmount(objChargePayInfo.optInt("charge_amount"));
			// The JSON value is multiplied by 1000 in long arithmetic, so 1700 becomes 1700000.
			setChargeTime(objChargePayInfo.optLong("charge_time") * 1000L);
			setMemberType(objChargePayInfo.optString("member_type"));
			setMemberDeadline(objChargePayInfo.optString("member_deadline"));
			setChargeMode(objChargePayInfo.optInt("charge_mode"));
			setNeedActive(objChargePayInfo.optInt("need_active"));
			setButton(objChargePayInfo.optString("button"));
			setTargetType(objChargePayInfo.optString("target_type"));
		} catch (Exception e) {
			LogUtil.error(tag, "constructing LejentPayInfo " + e);
		}
	}

}
