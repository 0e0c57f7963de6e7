/*
 * Builds a comma-separated user-agent string describing the device, OS, app version, network,
 * carrier, runtime, user type, stored location and CPU ABIs. The string, the network summary and
 * the carrier name are each computed on first use and kept in static fields, so later calls return
 * the stored values. refreshUserAgent rebuilds only the user-agent and reuses the other two.
 * Device text is cleaned so that commas inside it cannot shift the positional fields.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

public class UserAgentManager {
    private final static String TAG = "UAManager";
    private static String userAgent = null;
    private static String carrierName = null;
    /**
     * Null before first use and after a failed lookup, so a failure is retried on the next call.
     */
    private static String networkInfoCache = null;
    public static String refreshUserAgent(){
        userAgent = null;
        return getUserAgent();
    }
    /**
     * Trims the value and turns its commas into underscores. A value with any character outside
     * printable ASCII becomes UNKNOWN, and so does a blank one, because it trims to empty. A null
     * or empty value appends nothing and leaves its field empty between the commas.
     */
    private static void appendSanitized(StringBuilder sb, String s) {
        if (!TextUtils.isEmpty(s)) {
            s = s.trim();
            if (isPrintableAscii(s)) {
                s = s.replace(",", "_");
                sb.append(s);
            } else {
                sb.append("UNKNOWN");
            }
        }
    }

    /**
     * Check if a string with the ASCII character set consists of readable alphabetical or special
     * characters.
     *
     * @param s A string representation
     * @return True if the string consists of valid characters.
     */
    private static boolean isPrintableAscii(String s) {
        // Accepts only space through tilde (0x20 to 0x7E); an empty or null string counts as not
        // printable.
        if (!TextUtils.isEmpty(s)) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < 0x20 || c >= 0x7f) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String getUserAgent(){
        if(userAgent == null){
            userAgent = buildUserAgent();
        }else{
            return userAgent;
        }
        return userAgent;
    }

    /**
     * The kind of the active connection: "wifi", "mobile" (or another type name), or "" when
     * there is none.
     */
    public static String getNetworkType(){
        // Returns "" when the connectivity service or a connected active network is absent. Types
        // other than Wi-Fi and mobile fall back to the lowercased platform type name, so a name
        // such as ETHERNET becomes ethernet.
        ConnectivityManager cm = (ConnectivityManager) LorvifenApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        return info.getTypeName().toLowerCase();
    }

    public static String getNetworkInfo(){
        try{
            if(networkInfoCache == null){
                // Joins five parts with underscores: mobile type, mobile subtype, mobile state,
                // Wi-Fi type and Wi-Fi state.
                StringBuilder sb = new StringBuilder();
                ConnectivityManager cm = (ConnectivityManager) LorvifenApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo cellInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                sb.append(cellInfo.getTypeName().replaceAll("_", "$"))
                        .append("_")
                        .append(cellInfo.getSubtypeName().replaceAll("_", "$"))
                        .append("_")
                        .append(cellInfo.getState())
                        .append("_")
                        .append(wifiInfo.getTypeName().replaceAll("_", "$"))
                        .append("_")
                        .append(wifiInfo.getState());
                networkInfoCache = new String(sb);
            }
        }catch(Exception e){
            // Any exception leaves the cache null, so this call returns null and the next call
            // tries again.
            networkInfoCache = null;
            LogUtils.error(TAG, "getting system property, error: " + e.toString());
        }
        return networkInfoCache;
    }

    /**
     * Emits sixteen fields in a fixed order with no trailing comma: platform, OS release, install
     * id, app version, board, model, display build, network summary, carrier, VM name, VM version,
     * user type, latitude, longitude, ABIs and internal version. A missing value leaves its field
     * empty, so the positions stay stable.
     */
    private static String buildUserAgent(){
        StringBuilder sb = new StringBuilder();
        // Device information
        sb.append("android");
        sb.append(",");
        if(Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.length() > 0){
            sb.append(Build.VERSION.RELEASE.replaceAll(",", "_")); // system version
        }else{
            sb.append("1.5");
        }
        sb.append(",");
        sb.append(UserInfo.getInstance().getInstallId());
        sb.append(",");
        sb.append(LorvifenApplication.getInstance().getResources().getString(R.string.version));
        sb.append(",");
        appendSanitized(sb, Build.BOARD);
        sb.append(",");
        appendSanitized(sb, Build.MODEL);
        sb.append(",");
        appendSanitized(sb, Build.DISPLAY);                    // firmware version
        sb.append(",");
        // Null after a failed lookup, in which case this field stays empty.
        String cm = getNetworkInfo();
        if(cm != null){
            cm = cm.replaceAll(",", "_");
            sb.append(cm);
        }
        sb.append(",");
        String tm = getCarrierName();
        if(tm != null){
            tm = tm.replaceAll(",", "_");
            sb.append(tm);
        }
        sb.append(",");
        // System property lookups can throw a SecurityException; a failure is logged and the field
        // is left empty.
        try{
            String java_vm_name = System.getProperty("java.vm.name");
            if(java_vm_name != null){
                java_vm_name = java_vm_name.replaceAll(",", "_");
                sb.append(java_vm_name);
            }
        }catch(Exception e){
            LogUtils.error(TAG, "getting system property, error: " + e.toString());
        }
        sb.append(",");
        try{
            String java_vm_version =  System.getProperty("java.vm.version");
            if(java_vm_version != null){
                java_vm_version = java_vm_version.replaceAll(",", "_");
                sb.append(java_vm_version);
            }
        }catch(Exception e){
            LogUtils.error(TAG, "getting system property, error: " + e.toString());
        }
        sb.append(",");
        //user type
        if(UserTypeChecker.isTeacher()){
            sb.append("zhuoyue");
        }else{
            sb.append("lorvifen");
        }
        sb.append(",");
        // latitude
        String lat = PrefsHelper.getInstance().getFirstString("LATITUDE", null);
        // Coordinates are read from stored preferences with a null default, so without a saved
        // location both fields stay empty.
        if (lat != null){
            sb.append(lat);
        }
        sb.append(",");

        // longitude
        String lon = PrefsHelper.getInstance().getFirstString("LONGITUDE", null);
        if (lon != null){
            sb.append(lon);
        }
        sb.append(",");
        String supportedAbis = LejentUtils.getSupportedAbis();
        if (supportedAbis != null){
            supportedAbis=supportedAbis.replaceAll(",", "_");
            sb.append(supportedAbis); // os cpu abi
        }
        sb.append(",");
        sb.append(LorvifenApplication.getInstance().getResources().getInteger(R.integer.internal_version));           
        return new String(sb);
    }

    /**
     * Once a lookup finishes, the result is reused on later calls. A null or empty operator name
     * returns UNKNOWN. A printable ASCII name is returned as given. A non-ASCII name is matched by
     * its trimmed prefix against three known carrier names and mapped to an uppercase token,
     * otherwise to UNKNOWN.
     */
    private static String getCarrierName(){
        try{
            if(carrierName == null){
                TelephonyManager tm = (TelephonyManager) LorvifenApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                carrierName = tm.getNetworkOperatorName();
                LogUtils.debug(TAG, "Original carrier: " + carrierName);
                if (TextUtils.isEmpty(carrierName)) {
                    return "UNKNOWN";
                } else if (isPrintableAscii(carrierName)) {
                    return carrierName;
                } else if (carrierName.trim().startsWith("中国移动")) {
                    carrierName = "CHINA_MOBILE";
                } else if (carrierName.trim().startsWith("中国联通")) {
                    carrierName = "CHINA_UNICOM";
                } else if (carrierName.trim().startsWith("中国电信")) {
                    carrierName = "CHINA_TELECOM";
                } else {
                    carrierName = "UNKNOWN";
                }
                LogUtils.debug(TAG, "carrier is " + carrierName);
            }
        }catch(Throwable t){
            LogUtils.error(TAG, "getting carrier, error: " + t.toString());
        }
        return carrierName;
    }
}
