/*
 * Mutable holder for an install id; InstallUploadInfo extends it to add upgrade details.
 */
package unnamed;

public class InstallIdHolder {
    private String installId;

    public InstallIdHolder(String installId) {
        this.installId = installId;
    }

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }
}
