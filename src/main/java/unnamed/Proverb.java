/*
 * Reads the base fields first, then the proverb text; optString leaves a missing key as an empty
 * string, and isCollected holds only for a collect_status of exactly 1.
 */
package unnamed;

import org.json.JSONObject;

/** An English proverb with its Chinese meaning; collectState 1 means I collected it. */
public class Proverb extends Composition {
    public String chinese;
    public String english;
    public int collectState;

    @Override
    void read(JSONObject json) {
        super.read(json);
        chinese = json.optString("chinese");
        english = json.optString("english");
        collectState = json.optInt("collect_status");
    }

    public boolean isCollected() {
        return collectState == 1;
    }
}
