/*
 * Plain holder filled by read() from one server JSON object. optString and optInt never throw, so
 * a missing key leaves "" or 0 instead of failing.
 */
package unnamed;

import org.json.JSONObject;

/**
 * What every composition list item has, as the server sends it ({"paper_id", "paper_type",
 * "title", "abstract", "url"}); its url is the page the detail screen shows.
 */
public class PaperItem {
    public String id;
    public String url;
    public int type;
    public String title;
    public String summary;

    /**
     * Package-private, so only classes in this package fill items.
     */
    void read(JSONObject json) {
        id = json.optString("paper_id");
        url = json.optString("url");
        type = json.optInt("paper_type");
        title = json.optString("title");
        summary = json.optString("abstract");
    }
}
