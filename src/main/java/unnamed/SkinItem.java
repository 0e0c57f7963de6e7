/*
 * Gson model of a store skin, with normalSkin building the built-in entry in code instead of from
 * a reply. Its url and skin name feed SkinSettings.buildSkinFilePath when the skin is applied, and
 * setPurchaseState keeps status in step with a purchase.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/** One skin of the skin store, as the server lists it; url "localhost" is the built-in skin. */
public class SkinItem {
    /**
     * Each field maps to the server's snake_case key; a key missing from a reply leaves the field
     * at 0 or null.
     */
    @SerializedName("skin_info_id")
    private long skinInfoId;
    @SerializedName("skin_name")
    private String skinName;
    @SerializedName("title")
    private String title;
    @SerializedName("url")
    private String url;
    @SerializedName("size")
    private long size;
    @SerializedName("pay_type")
    private int payType;
    @SerializedName("price")
    private int price;
    @SerializedName("status")
    private int status;
    @SerializedName("purchase_state")
    private int purchaseState;

    public SkinItem() {
    }

    /** The built-in skin: the app's own resources. */
    public static SkinItem normalSkin(String title) {
        SkinItem item = new SkinItem();
        item.skinName = SkinSettings.NORMAL_TYPE;
        item.title = title;
        item.url = SkinSettings.DEFAULT_HOST;
        // Status 1 marks the skin as owned, the same value setPurchaseState sets once a skin is
        // bought.
        item.status = 1;
        return item;
    }

    public long getSkinInfoId() {
        return skinInfoId;
    }

    public String getSkinName() {
        return skinName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public int getPayType() {
        return payType;
    }

    public int getPrice() {
        return price;
    }

    public int getStatus() {
        return status;
    }

    /** 1 after the user bought the skin: then it is owned, like a free one. */
    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
        // Any other purchase state leaves status as it was, so this method never turns an owned
        // skin back to unowned.
        if (purchaseState == 1) {
            status = 1;
        }
    }
}
