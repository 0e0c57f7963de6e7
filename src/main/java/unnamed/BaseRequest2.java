/*
 * Request base that stamps each request with the install id, version name and platform.
 */
package unnamed;

import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

public abstract class BaseRequest2 extends ApiRequest {
    private String install_id;
    private String version;
    private String platform;

    /**
     * The values are read once here, and JsonUtils.collectFields walks superclasses, so it gathers
     * them for every subclass.
     */
    public BaseRequest2() {
        this.install_id = UserInfo.getInstance().getInstallId();
        this.version = LejentUtils.getVersionName();
        this.platform = LejentUtils.getPlatform();
    }

}
