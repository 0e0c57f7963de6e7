/*
 * Returns optInt of the key, which falls back to the default when the key is missing or its value
 * is not a number. The json argument must not be null.
 */
package unnamed;

import org.json.JSONObject;

/** Reads an int field of a JSON object, or the default when it is missing or not a number. */
public class JsonIntReader {

    public static int readInt(JSONObject json, String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }
}
