/*
 * Parses reply text with org.json. statusObject finds the status object in either reply shape, and
 * the status and message getters read it with -1 and "" as defaults. The Result methods wrap a
 * status object in a StatusResult, while getExceptiveData and parseStatusAt reach the payload or
 * any array element. Nothing throws: failures become -1, "" or null, and some of them are logged.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the status parts of server replies. A reply is an array whose element 0 is the status
 * object ([{"status":0,"msg":""}, payload...]), an object with a "meta" status object and "data",
 * or a flat object with "status", "msg" and "data". Unreadable input gives status -1 or null.
 */
public class StatusDecoder {
    private static final String TAG = "StatusDecoder";

    /** The object itself, or element 0 when the text is an array; null if it is neither. */
    static JSONObject statusObject(String json) {
        if (json == null) return null;
        try {
            // JSONTokener.nextValue accepts either an array or an object, so one parse covers both
            // reply shapes; the trim drops surrounding whitespace first.
            Object value = new org.json.JSONTokener(json.trim()).nextValue();
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).get(0);
                // Element 0 may be a string holding JSON text, as in ["{\"status\":0}", ...]; that
                // string is parsed again into an object.
                if (value instanceof String) {
                    value = new JSONObject((String) value);
                }
            }
            // A number or other plain value gives null, and so does an empty array, whose get(0)
            // throws into the catch.
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (Exception e) {
            LogUtil.w(TAG, "not a status reply: " + e);
            return null;
        }
    }

    public static int getStatus(String json) {
        JSONObject object = statusObject(json);
        // A status object with no numeric "status" also gives -1, for example {"msg":"x"}.
        return object == null ? -1 : object.optInt("status", -1);
    }

    public static int getFirstStatus(String json) {
        return getStatus(json);
    }

    public static int decode(String json) {
        return getStatus(json);
    }

    public static String getMessage(String json) {
        JSONObject object = statusObject(json);
        // "msg" is read first; "message" is read only when "msg" is absent, and "" is returned
        // when neither is present.
        return object == null ? "" : object.optString("msg", object.optString("message", ""));
    }

    public static String getFirstMessage(String json) {
        return getMessage(json);
    }

    public static StatusResult parseResult(String json) {
        JSONObject object = statusObject(json);
        return object == null ? null : new StatusResult(object);
    }

    /** The "meta" object of {"meta": {...}, "data": ...}; null when there is none. */
    public static StatusResult parseMetaResult(String json) {
        try {
            // Only a top-level object is read; an array reply or null text throws and gives null.
            JSONObject meta = new JSONObject(json).optJSONObject("meta");
            return meta == null ? null : new StatusResult(meta);
        } catch (Exception e) {
            return null;
        }
    }

    /** The payload as text: element 1 of an array reply, or "data" of an object reply. */
    public static String getExceptiveData(String json) {
        try {
            Object value = new org.json.JSONTokener(json.trim()).nextValue();
            // An array reply needs a payload at index 1 and an object reply needs a "data" key;
            // anything else, including null text or a plain value that fails the cast, is caught
            // and gives null.
            if (value instanceof JSONArray) {
                return ((JSONArray) value).getString(1);
            }
            return ((JSONObject) value).getString("data");
        } catch (Exception e) {
            LogUtil.w(TAG, "no data in reply: " + e);
            return null;
        }
    }

    /** An int field of element index of an array reply, -1 when absent. */
    public static int parseStatusAt(String json, int index, String key) {
        try {
            Object element = new JSONArray(json).get(index);
            // A string element holding JSON text is parsed, so parseStatusAt(json, 0, "status")
            // reads the same field as getStatus for array replies; an element that is not an
            // object gives -1.
            JSONObject object = element instanceof JSONObject ? (JSONObject) element : new JSONObject(element.toString());
            return object.optInt(key, -1);
        } catch (Exception e) {
            return -1;
        }
    }
}
