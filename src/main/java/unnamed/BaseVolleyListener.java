/*
 * Abstract type with no members for listeners of download progress reported by BaseRequest.
 */
package unnamed;

public abstract class BaseVolleyListener implements BaseRequest.DownloadProgressListener {
}
