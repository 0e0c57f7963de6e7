/*
 * Response whose JSON "data" object Gson maps to tipsInfo, alongside the fields in ResponseBase.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class TipsResponse extends ResponseBase {
    @SerializedName("data")
    private SeekHelpTips tipsInfo;

    public void setTipsInfo(SeekHelpTips tipsInfo) {
        this.tipsInfo = tipsInfo;
    }

    public SeekHelpTips getTipsInfo() {
        return tipsInfo;
    }
}
