/*
 * Gson fills the three fields; the getters pass them on unchanged, except available.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * Whether asking for help is offered for a question: {"available": 1, "mode": 1, "display_text": "..."}.
 */
public class SeekHelpTips {
    private int available;

    private int mode;

    @SerializedName("display_text")
    private String displayText;

    public boolean isAvailable() {
        // Only 1 counts; 0, a missing key or any other number reads as not available.
        return available == 1;
    }

    public int getMode() {
        return mode;
    }

    public String getDisplayText() {
        return displayText;
    }
}
