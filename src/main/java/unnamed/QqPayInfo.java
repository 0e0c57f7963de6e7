/*
 * Adds four wallet fields, read from the same JSON object, to the shared order fields that
 * PayInfoBase reads. optString and optLong turn a missing key into an empty string or 0 instead of
 * failing. The values are exposed only through getters.
 */
package unnamed;

import org.json.JSONObject;

/** A QQ wallet order: token id, nonce, time stamp and signature for PayApi. */
public class QqPayInfo extends PayInfoBase {
    private String tokenId;
    private String nonce;
    private long timeStamp;
    private String sig;

    public QqPayInfo(JSONObject json, PayRequest request) {
        super(json, request);
        tokenId = json.optString("token_id");
        nonce = json.optString("nonce");
        timeStamp = json.optLong("timestamp");
        sig = json.optString("sig");
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getNonce() {
        return nonce;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getSig() {
        return sig;
    }
}
