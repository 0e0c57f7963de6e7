/*
 * Static readers that each parse the reply text again through statusObject, so reading three
 * fields parses it three times. Where statusObject gives null, each reader returns its own
 * default: -1, 0 or null.
 */
package unnamed;

import org.json.JSONObject;

/**
 * StatusDecoder under the name some files call it by, with the field readers they use on one
 * reply object.
 */
public class ResultCodeParser extends StatusDecoder {

    public static int parseCode(String json) {
        JSONObject object = statusObject(json);
        // "code" wins, then "status", then -1: {"code":2,"status":3} gives 2, {"status":3} gives
        // 3, {} gives -1.
        return object == null ? -1 : object.optInt("code", object.optInt("status", -1));
    }

    public static String parseMessage(String json) {
        return getMessage(json);
    }

    public static StatusResult parseStatusResult(String json) {
        return parseResult(json);
    }

    public static String parseData(String json) {
        return getExceptiveData(json);
    }

    public static int getStatusField(String json, String key) {
        JSONObject object = statusObject(json);
        return object == null ? 0 : object.optInt(key);
    }

    public static long getLongField(String json, String key) {
        JSONObject object = statusObject(json);
        return object == null ? 0 : object.optLong(key);
    }

    public static String getStringField(String json, String key) {
        JSONObject object = statusObject(json);
        // isNull is true for a missing key and for JSON null, so both give Java null instead of a
        // string.
        return object == null || object.isNull(key) ? null : object.optString(key);
    }
}
