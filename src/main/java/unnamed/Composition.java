/*
 * Turns a server JSON array into typed list items: each object becomes a Proverb, CollectionItem
 * or CompositionPaper and then fills itself through read. The two public entry points differ only
 * in whether non-proverbs are taken as collection entries.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the lists the English screens and the Chinese search read. The subclass tells what it
 * is: CompositionPaper (a composition or template), CollectionItem (an entry of my English
 * collection), Proverb (an English proverb). Chinese hot and collection lists use CompositionItem.
 */
public class Composition extends PaperItem {

    /**
     * Entries that are not JSON objects are skipped, so the list can be shorter than the array; an
     * empty array gives an empty list, not null.
     */
    private static List<Composition> parse(JSONArray array, boolean collection) {
        if (array == null) {
            return null;
        }
        List<Composition> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            Composition item;
            // The English field decides first: an object with "english" set becomes a Proverb even
            // in a collection. Only otherwise does the collection flag choose between
            // CollectionItem and CompositionPaper.
            if (json.optString("english").length() > 0) {
                item = new Proverb();
            } else if (collection) {
                item = new CollectionItem();
            } else {
                item = new CompositionPaper();
            }
            item.read(json);
            list.add(item);
        }
        return list;
    }

    /** Papers and proverbs of a hot, search or special list; null when there is no array. */
    public static List<Composition> parseList(JSONArray array) {
        return parse(array, false);
    }

    /** The entries of my collection; null when there is no array. */
    public static List<Composition> fromJsonArray(JSONArray array) {
        return parse(array, true);
    }
}
