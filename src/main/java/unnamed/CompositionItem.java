/*
 * Builds Chinese composition items from a server JSON array, each item filling its own fields
 * through read.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A Chinese composition of the hot list or of my collection. */
public class CompositionItem extends PaperItem {

    /** The compositions of the array; null when there is no array. */
    public static List<CompositionItem> parseList(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<CompositionItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not objects are skipped; an empty array gives an empty list rather
            // than null.
            if (json != null) {
                CompositionItem item = new CompositionItem();
                item.read(json);
                list.add(item);
            }
        }
        return list;
    }
}
