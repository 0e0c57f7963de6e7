/*
 * Upgrade report that records the install id, the version upgraded from, the version now installed
 * and the upload time.
 */
package unnamed;

import com.lorvifen.chaochao.R;

public class InstallUploadInfo extends InstallIdHolder {
    private String upload_time;
    private String from_version;
    private String to_version;

    public InstallUploadInfo() {
        // Reads INSTALL_ID from preferences with null as the default, so the id is null when it
        // was never stored.
        super(PrefsHelper.newInstance().getFirstString("INSTALL_ID", null));

        // from_version and upload_time come from VersionHelper, while to_version is the version
        // string in the app's resources.
        from_version = VersionHelper.getInstance().getPreviousVersion();
        to_version = ResourceUtils.getString(R.string.version);
        upload_time = VersionHelper.getInstance().getCurrentTime();
    }

    public InstallUploadInfo(String installId, String upload_time, String from_version, String to_version) {
        super(installId);
        this.upload_time = upload_time;
        this.from_version = from_version;
        this.to_version = to_version;
    }

    public String getFromVersion() {
        return from_version;
    }

    public void setFromVersion(String from_version) {
        this.from_version = from_version;
    }

    public String getUploadTime() {
        return upload_time;
    }

    public void setUploadTime(String upload_time) {
        this.upload_time = upload_time;
    }

    public String getToVersion() {
        return to_version;
    }

    public void setToVersion(String to_version) {
        this.to_version = to_version;
    }
}
