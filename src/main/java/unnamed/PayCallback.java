/*
 * Reports how a payment ended as either onSuccess or onFailure, with no details.
 */
package unnamed;

/** How a page's payment ended, for the page's result callback. */
public interface PayCallback {
    void onSuccess();

    void onFailure();
}
