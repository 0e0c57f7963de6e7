/*
 * Carries the install id, version name and platform, read once when constructed; these are the
 * same three values BaseRequest2 stamps on requests.
 */
package unnamed;

import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

public class DeviceInfo {
    private String install_id;
    private String version;
    private String platform;

    public DeviceInfo() {
        this.install_id = UserInfo.getInstance().getInstallId();
        this.version = LejentUtils.getVersionName();
        this.platform = LejentUtils.getPlatform();
    }
}
