/*
 * Holds preference key strings; three of them are prefixes ending in an underscore.
 */
package unnamed;

public class PreferenceKeys {
    public static String liveJoinTimeOutPrefix = "live_join_time_out_";
    public static String liveLeaveTimeOutPrefix = "live_leave_time_out_";
    public static String livePlayBackJoinTimeOutPrefix = "live_play_back_join_time_out_";
    public static String adRef = "ad_ref";
}
