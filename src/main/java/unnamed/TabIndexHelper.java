/*
 * Maps a target type to a home-screen tab name, through getTargetTab and its two aliases, and maps
 * every type to MainActivity as the screen to open.
 */
package unnamed;

import com.lorvifen.homework.activity.MainActivity;

/**
 * Where a page or dialog sends the user on the home screen: a target type becomes the screen to
 * open and the name of its tab (MainActivity's TARGET_TAB: "搜题", "广场", "我的").
 * 14 is the user's own page and 20 earning coins (tasks and mall), both under "我的"; 30 the
 * teachers of the "广场" tab; anything else the search tab.
 */
public class TabIndexHelper {

    public static String getTargetTab(int type) {
        // 14 and 20 fall through to the same tab, and a value such as 7 or -1 takes the default.
        switch (type) {
            case 14:
            case 20:
                return "我的";
            case 30:
                return "广场";
            default:
                return "搜题";
        }
    }

    public static String getTabIndex(int type) {
        return getTargetTab(type);
    }

    public static String indexOf(int type) {
        return getTargetTab(type);
    }

    /** Every target is a tab of the home screen. */
    public static Class<?> getActivityClass(int type) {
        // type is not read, so every value gives MainActivity.
        return MainActivity.class;
    }
}
