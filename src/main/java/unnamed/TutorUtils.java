/*
 * Reads the two tutoring flags from the preferences on each call, so new values take effect at
 * once.
 */
package unnamed;

/**
 * The tutoring (whiteboard) modes the server configuration sets in the preferences: assign mode
 * ("whiteborad_assign_mode" 1) and tutor mode ("whiteborad_tutor_mode" 1).
 */
public class TutorUtils {

    public static boolean isAssignMode() {
        // A missing key defaults to 0, so the mode is on only when the stored value is exactly 1;
        // the keys are read as spelled.
        return PrefsHelper.getInstance().getFirstInt("whiteborad_assign_mode", 0) == 1;
    }

    public static boolean isTutorMode() {
        return PrefsHelper.getInstance().getFirstInt("whiteborad_tutor_mode", 0) == 1;
    }
}
