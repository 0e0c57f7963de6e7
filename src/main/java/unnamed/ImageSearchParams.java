/*
 * Holds the parameters of an incoming search link and checks them. fromUri reads the query keys,
 * and toUri rebuilds a searchapp link from the fields. The two checks hash the local file at path
 * with FileNameUtils, then compare that hash and a computed signature against the link's values.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/*
    此类接收外部搜题链接的参数并对其有效性进行验证
 */

public class ImageSearchParams {
    private String path;
    private String timestamp;
    private String sign;
    private String partnerId;
    private String imageHash;

    public static ImageSearchParams fromUri(Uri uri) {
        // A null Uri yields null, and any absent query key leaves its field null.
        if (uri == null) return null;
        ImageSearchParams params = new ImageSearchParams();
        params.path = uri.getQueryParameter("path");
        params.timestamp = uri.getQueryParameter("timestamp");
        params.sign = uri.getQueryParameter("sign");
        params.partnerId = uri.getQueryParameter("partner_id");
        params.imageHash = uri.getQueryParameter("image_hash");
        return params;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }

    public Uri toUri() {
        // String concatenation appends any null field as the text null.
        String uriStr = "searchapp://search.example/open_search?" +
                "path=" + path +
                "&image_hash=" + imageHash +
                "&partner_id=" + partnerId +
                "&timestamp=" + timestamp +
                "&sign=" + sign;
        return Uri.parse(uriStr);
    }

    /*
        返回本地图片是否与传来的 image_hash 匹配
    */
    public boolean isImageMatched() {
        boolean isMatched = false;
        File file = new File(this.path);
        // A missing file means no match; otherwise the file's MD5 must equal image_hash, compared
        // case-sensitively.
        if (file.exists()) {
            String md5 = FileNameUtils.fileMd5(file);
            isMatched = TextUtils.equals(md5, this.imageHash);
        }
        return isMatched;
    }

    public boolean isSignatureValid() {
        // Signing is two MD5 rounds: the first covers image_hash, partner_id and timestamp in this
        // fixed order, and the second covers that digest with the partner key appended.
        String paramStr = "image_hash=" + this.imageHash + "&partner_id=" + this.partnerId + "&timestamp=" + this.timestamp;
        String md5 = FileNameUtils.md5(paramStr);
        String signStr = md5 + "&partner_key=YOUR_PARTNER_KEY";
        String signStrMd5 = FileNameUtils.md5(signStr);
        String fileMd5 = FileNameUtils.fileMd5(new File(this.path));
        // Every condition must hold, including the fixed partner id and a current time below a
        // fixed millisecond limit; the timestamp parameter only enters the digest and is never
        // compared with the clock.
        return  signStrMd5 != null &&
                fileMd5 != null &&
                TextUtils.equals(this.partnerId, "YOUR_PARTNER_ID") &&
                TextUtils.equals(fileMd5, this.imageHash)
                && TextUtils.equals(signStrMd5, this.sign)
                && System.currentTimeMillis() < 1491281132000L;
    }
}
