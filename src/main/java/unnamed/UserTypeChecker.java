/*
 * Reads USER_TYPE from preferences and returns true only for 16 or 26. With no stored value, the
 * default 10 gives false.
 */
package unnamed;

public class UserTypeChecker {
    public static boolean isTeacher() {
        int userTypeId = PrefsHelper.getInstance().getFirstInt("USER_TYPE", 10);
        return userTypeId == 16 || userTypeId == 26;
    }
}
