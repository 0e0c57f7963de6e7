/*
 * Status and message common to the Gson-parsed replies.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the replies parsed with Gson: {"status": 0, "msg": "..."}.
 */
public class ResponseBase {
    /**
     * Stays -1 when the reply has no status key.
     */
    private int status = -1;

    @SerializedName(value = "msg", alternate = {"message"})
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
