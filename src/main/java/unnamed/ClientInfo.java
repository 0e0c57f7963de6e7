/*
 * Snapshot of client identity taken at construction: install id, download channel, version name
 * and a freshly gathered PhoneInfo, all as public fields.
 */
package unnamed;

import com.lorvifen.homework.utils.UserInfo;

public class ClientInfo {
    public ClientInfo() {
        this.installId = UserInfo.getInstance().getInstallId();
        this.downloadChannel = AppInfo.getChannelId();
        this.version = AppInfo.getVersionName();
        this.phoneInfo = new PhoneInfo();
    }

    public String installId, downloadChannel, version;

    public PhoneInfo phoneInfo;
}
