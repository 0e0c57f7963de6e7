/*
 * An unchanging copy of the status fields of a reply object, with defaults filled in when it is
 * built.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The status part of a server reply: {"status": 0, "msg": "..."}, with "code" where the payment
 * replies send one.
 */
public class StatusResult {
    private final int status;
    private final int code;
    private final String message;

    public StatusResult(JSONObject json) {
        this.status = json.optInt("status", -1);
        // When "code" is absent it takes the status value, so {"status":2} gives code 2.
        this.code = json.optInt("code", status);
        this.message = json.optString("msg", json.optString("message", ""));
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
