/*
 * Small static guards that throw an unchecked exception on bad input and otherwise hand the value
 * back, so they can wrap an expression inline.
 */
package unnamed;

import android.app.ActivityManager;

import org.jetbrains.annotations.NotNull;

public class Checks {
    /**
     * Zero counts as invalid: checkPositive(0) throws, while checkPositive(3) returns 3.
     */
    public static int checkPositive(int value) {
        if(value <= 0) {
            throw new IllegalStateException("com.lorvifen.homework.utils.common.Check#checkNonFail");
        }
        return value;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling
     * method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNullWithMessage(T reference, @NotNull String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    /**
     * Throws with no message, so the stack trace is the only context a caller gets.
     */
    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /**
     * Passes on ActivityManager.isUserAMonkey, which is true while the monkey test tool is driving
     * the UI.
     */
    public static boolean isMonkeyRunning() {
        return ActivityManager.isUserAMonkey();
    }

    public static boolean acceptString(@NotNull String arg) {
        return true;
    }

}
