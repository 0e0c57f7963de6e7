/*
 * Callback that tells the caller whether a teacher call was handled.
 */
package unnamed;

/** Told whether a call to a teacher was taken up. */
public interface CallTeacherCallback {
    void onUnhandled();

    void onHandled();
}
