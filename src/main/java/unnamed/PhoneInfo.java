/*
 * Device identifiers. The no-argument constructor gathers the Android id, IMEI, SIM number and MAC
 * address from DisplayUtils using the application instance; the four-argument constructor takes
 * supplied values.
 */
package unnamed;

import com.lorvifen.homework.application.LorvifenApplication;

public class PhoneInfo {
    public PhoneInfo() {
        this(
                DisplayUtils.getAndroidId(LorvifenApplication.getInstance()),
                DisplayUtils.getImei(LorvifenApplication.getInstance()),
                DisplayUtils.getSimNumber(LorvifenApplication.getInstance()),
                DisplayUtils.getMacAddress(LorvifenApplication.getInstance())
        );
    }

    public PhoneInfo(String androidId, String imei, String simNumber, String macAddr) {
        this.androidId = androidId;
        this.imei = imei;
        this.simNumber = simNumber;
        this.macAddr = macAddr;
    }

    public String androidId;
    public String imei;
    public String simNumber;
    public String macAddr;
}
