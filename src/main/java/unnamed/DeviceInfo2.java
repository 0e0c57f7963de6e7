/*
 * Singleton holding device and build metadata: install id, channel, version strings, Build fields
 * and a timestamp. These are loaded at construction and reloaded by refresh. Location is only set
 * from outside, by AnalyticsFacade.updateLocation, and is never reloaded. refreshAndSave reloads
 * the fields and asks AnalyticsProcessor to persist them. toString produces the readable block
 * that CrashLogger writes at the head of crash logs.
 */
package unnamed;

import android.os.Build;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;

/**
 * 设备信息
 */
public class DeviceInfo2 {
    // 软件分发渠道
    private String channel;
    // 版本
    private String version;
    private String brand;
    private String model;
    private String modelDisplay;
    private String androidVersion;
    // 安装 id
    private String installId;
    // 经纬度
    private double[] location;

    /**
     * Read from the integer resource internal_version.
     */
    private int internalVersion;
    /**
     * 时间戳
     */
    private long timestamp;

    private DeviceInfo2() {
        loadDeviceInfo();
    }

    static class DeviceInfoHolder {
        static DeviceInfo2 instance = new DeviceInfo2();
    }

    public static DeviceInfo2 getInstance() {
        return DeviceInfoHolder.instance;
    }

    /**
     * Each call overwrites every field except location, and the timestamp becomes the time of the
     * reload.
     */
    private void loadDeviceInfo() {
        installId = AppInfo.getInstance().getInstallId();
        channel = LejentUtils.getChannel();
        version = LorvifenApplication.getInstance().getResources().getString(R.string.version);
        brand = Build.BRAND;
        model = Build.MODEL;
        modelDisplay = Build.DISPLAY;
        androidVersion = Build.VERSION.RELEASE;
        internalVersion = LorvifenApplication.getInstance().getResources().getInteger(R.integer.internal_version);
        timestamp = System.currentTimeMillis();
    }

    /**
     * The package-private setters change only the in-memory fields; nothing is saved until
     * AnalyticsProcessor.updateDeviceInfo is called.
     */
    void setInternalVersion(int internalVersion) {
        this.internalVersion = internalVersion;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Stores the array reference as given; AnalyticsFacade passes [latitude, longitude].
     */
    void setLocation(double[] location) {
        this.location = location;
    }

    /**
     * 重新加载设备信息
     */
    public void refresh() {
        // Does not persist anything; refreshAndSave also saves.
        loadDeviceInfo();
    }

    void setVersion(String version) {
        this.version = version;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setBrand(String brand) {
        this.brand = brand;
    }

    String getInstallId() {
        return installId;
    }

    void setModel(String model) {
        this.model = model;
    }

    String getChannel() {
        return channel;
    }

    void setModelDisplay(String modelDisplay) {
        this.modelDisplay = modelDisplay;
    }

    String getVersion() {
        return version;
    }

    void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    String getBrand() {
        return brand;
    }

    String getModel() {
        return model;
    }

    String getModelDisplay() {
        return modelDisplay;
    }

    String getAndroidVersion() {
        return androidVersion;
    }

    double[] getLocation() {
        return location;
    }

    int getInternalVersion() {
        return this.internalVersion;
    }

    /**
     * 刷新信息
     */
    void refreshAndSave() {
        // Reloads first, so the processor saves the current values.
        loadDeviceInfo();
        final AnalyticsProcessor processor = AnalyticsProcessor.getInstance();
        processor.updateDeviceInfo(this);
    }

    @Override
    public String toString() {
        // Writes one "name: value" line per field, with null fields printed as "null". Location
        // and timestamp are left out.
        StringBuilder builder = new StringBuilder();
        builder.append("install_id: ");
        builder.append(this.installId);
        builder.append("\n");

        builder.append("channel: ");
        builder.append(this.channel);
        builder.append("\n");

        builder.append("version: ");
        builder.append(this.version);
        builder.append("\n");

        builder.append("brand: ");
        builder.append(this.brand);
        builder.append("\n");

        builder.append("model: ");
        builder.append(this.model);
        builder.append("\n");

        builder.append("model_display: ");
        builder.append(this.modelDisplay);
        builder.append("\n");

        builder.append("android_version: ");
        builder.append(this.androidVersion);
        builder.append("\n");


        builder.append("internal_version: ");
        builder.append(this.internalVersion);
        builder.append("\n");

        return new String(builder);
    }

}
