/*
 * Supplies image data to the image loader by fetching each network URI through one OkHttp client
 * shared by every instance, using a blocking call on the calling thread.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class OkHttpImageDownloader extends BaseImageDownloader {

    private final String logTag = getClass().getSimpleName();
    private static okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();

    /**
     * @param context Application context
     */
    public OkHttpImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(final String uri, final Object extra
    ) throws IOException {
        // One-element holder; it stays null when the URI is empty or the call throws, and the
        // caller then receives null.
        final InputStream[] result = {null};

        LogUtils.debug(logTag, " use OkHttp " + uri);

        if (!TextUtils.isEmpty(uri)) {

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(uri)
                    .build();

            // Any failure, network or otherwise, is logged here and not rethrown.
            try {

                // synchronous call; the response body is handed back as a stream
                result[0] = httpClient.newCall(request).execute().body().byteStream();

            } catch (Exception e) {
                LogUtils.error(logTag, "Okhttp error: " + e);
            }

        }

        return result[0];
    }
}
