/*
 * Gson-based helpers. parseJson turns a response body into a ResponseBase subtype. collectFields
 * flattens an object's int, long, double and String fields into a string map, walking up the class
 * hierarchy. The two methods share no state.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.util.HashMap;

public class JsonUtils {
    /**
     * The parsed object is returned as T through an unchecked cast; a null json throws
     * NullPointerException at the startsWith check.
     */
    public static <T extends ResponseBase> T parseJson(String json, Class<T> clazz) throws IllegalStateException {
        Gson parser = new Gson();
        ResponseBase result;
        // A JSON array is only accepted for the base response type; its first element is parsed
        if ((json.startsWith("[")) && (json.endsWith("]"))) {
            // For example, "[{...}]" with ResponseBase.class parses only the first element, and
            // any other class throws IllegalStateException. "[]" fails at get(0), and text with
            // surrounding whitespace skips this branch.
            if (!clazz.equals(ResponseBase.class))
                throw new IllegalStateException("GsonRequest parseJsonToObj must have a BaseResponseModel");
            JsonElement tree = new com.google.gson.JsonParser().parse(json);
            if (!tree.isJsonArray())
                result = parser.fromJson(json, clazz);
            else
                result = parser.fromJson(tree.getAsJsonArray().get(0), clazz);
        } else {
            result = parser.fromJson(json, clazz);
        }
        return (T) result;
    }

    /**
     * Fills and returns the caller's map, which must be non-null. Each level adds its declared
     * fields, then recurses into the superclass until getSuperclass returns null after Object.
     * Superclass entries are written last, so they replace subclass entries that share a name.
     */
    public static HashMap<String, String> collectFields(Object target, Class<?> clazz, HashMap<String, String> map) throws StackOverflowError {
        HashMap<String, String> result;
        if (clazz == null) {
            result = map;
        } else {
            Field[] declaredFields = clazz.getDeclaredFields();
            int length = declaredFields.length;
            for (int i = 0; i < length; ++i) {
                Field field = declaredFields[i];
                // Synthetic fields, names containing "shadow" and types other than int, String,
                // long and double are skipped; static fields are included.
                if (!field.isSynthetic()) {
                    field.setAccessible(true);
                    String name = field.getName();
                    Class<?> type = field.getType();
                    if (!name.contains("shadow"))
                        if (type == Integer.TYPE) {
                            try {
                                map.put(name, String.valueOf(field.getInt(target)));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } else if (type == String.class) {
                            try {
                                // String.valueOf turns a null String into the text "null"; access
                                // errors here are ignored silently.
                                map.put(name, String.valueOf(field.get(target)));
                            } catch (IllegalAccessException e) {
                            } catch (IllegalArgumentException e) {
                            }
                        } else if (type == Long.TYPE) {
                            try {
                                map.put(name, String.valueOf(field.getLong(target)));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } else if (type == Double.TYPE) {
                            try {
                                map.put(name, String.valueOf(field.getDouble(target)));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                }
            }
            // Example: an ImageSearchFeedback yields its five fields plus ERROR as "2", then
            // install_id, version and platform from BaseRequest2.
            collectFields(target, clazz.getSuperclass(), map);
            result = map;
        }
        return result;
    }
}
