/*
 * Gives the screens many method names that all end in one of two ToastUtil2 calls: showShortToast
 * and showShort use showPlain, and every other name uses show. Changing the look of a toast means
 * changing ToastUtil2, not these wrappers.
 */
package unnamed;

/** The app's toast (ToastUtil2) under the names the screens call it by. */
public class ToastUtil extends ToastUtil2 {

    public static void showToast(String text) {
        show(text);
    }

    /**
     * One of the only two names routed to showPlain instead of show.
     */
    public static void showShortToast(String text) {
        showPlain(text);
    }

    public static void showShort(String text) {
        showPlain(text);
    }

    /**
     * Uses the same show call as showToast; nothing here lengthens the toast.
     */
    public static void showLong(String text) {
        show(text);
    }

    public static void showMessage(String text) {
        show(text);
    }

    public static void showInfo(String text) {
        show(text);
    }

    public static void showTip(String text) {
        show(text);
    }

    public static void showNotice(String text) {
        show(text);
    }

    public static void showSuccess(String text) {
        show(text);
    }

    public static void showWarning(String text) {
        show(text);
    }

    public static void showError(String text) {
        show(text);
    }
}
