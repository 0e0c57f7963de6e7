/*
 * Base for the app's Volley requests: it holds the result listener and passes parsed results to
 * it, builds the outgoing headers, and keeps an OkHttp interceptor, the running OkHttp call and
 * upload and download progress listeners. OkHttpStack reads the interceptor and upload listener,
 * stores the call through setCall so that cancel() can stop it, and reads the reply through
 * handleEntity and entityToBytes. Subclasses override those two to read in chunks and post
 * progress through a ProgressDelivery. Without an interceptor each request gets a DateInterceptor,
 * which records the last Date header in a static field and calls CookieExpiryStore's onAuthFailure
 * when TokenManager.hasAuthFailure flags the response headers.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.toolbox.ByteArrayPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.http.cookie.Cookie;

/**
 * 请求对象基类
 * */
public abstract class BaseRequest<T> extends Request<T> {
    /**
     * Log tag for LoginCheckInterceptor's messages; DateInterceptor writes the same text as a
     * literal.
     */
    private static final String TAG = "RequestPlus";


    /**
     * Refilled on every getHeaders() call, and values added through addHeader persist between calls.
     */
    private Map<String, String> headers = new HashMap<>();

    /**
     * Set once in the constructor; GsonRequest casts it to its JsonListener type.
     */
    private Response.Listener<T> listener;

    /**
     * When non-null it replaces getUrl() only as the cache key; the address OkHttpStack sends
     * still comes from getUrl().
     */
    public String url;

    /**
     * Stays null until setPriority is called with a value.
     */
    private Priority priority;

    /**
     * Shared by all requests: each DateInterceptor pass overwrites it with the latest response's
     * Date header.
     */
    public static String lastResponseDate = null;


    public BaseRequest(int method, String url, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // Passes a null interceptor, so this request gets a DateInterceptor.
        this(method, url, listener, errorListener, null);
    }

    public BaseRequest(int method, String url, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, Interceptor interceptor) {
        super(method, url, errorListener);
        this.listener = listener;

        // A null argument is replaced here, so getInterceptor() returns non-null after
        // construction unless setInterceptor(null) is called later.
        if(interceptor == null){
            interceptor = new DateInterceptor();
        }

        setInterceptor(interceptor);
    }



    /**
     * Joins cookies as name=value pairs, each followed by ';': cookies a=1 and b=2 give
     * "a=1;b=2;". An empty list gives an empty string, which getHeaders still stores under Cookie.
     */
    private String buildCookieHeader(List<Cookie> cookies) {
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : cookies) {
            sb.append(cookie.getName());
            sb.append("=");
            sb.append(cookie.getValue());
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Returns the value of the first header with that name, or null when the response has none.
     */
    public static String getHeaderValue(HttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }


    /**
     * Accept-Ranges must equal "bytes" exactly. Otherwise a Content-Range such as "bytes 0-99/200"
     * also counts. If both headers are missing, the result is false.
     */
    public static boolean supportsRanges(HttpResponse response) {
        boolean supports = TextUtils.equals(getHeaderValue(response, "Accept-Ranges"), "bytes");
        if(supports)
            return true;

        String contentRange = getHeaderValue(response, "Content-Range");
        if(contentRange != null && contentRange.startsWith("bytes"))
            return true;

        return false;
    }


    /**
     * The value is compared exactly, so "GZIP" or "gzip, br" yield false.
     */
    public static boolean hasGzipEncoding(HttpResponse response) {
        return TextUtils.equals(getHeaderValue(response, "content-Encoding"), "gzip");
    }


    /**
     * parseMetaResult is only reached when getFirstStatus is not 1.
     */
    private boolean needsRevalidate(String json) {
        //任一状态值为1时返回true
        if(StatusDecoder.getFirstStatus(json) == 1) return true;

        if(StatusDecoder.parseMetaResult(json).getStatus() == 1){
            return true;
        }

        return false;
    }


    /**
     * 获取监听器
     * 
     * @return 返回本次请求的结果监听器
     */
    public Response.Listener<T> getListener() {
        return listener;
    }

    /**
     * getPriority() reads the stored value back; FormRequest passes the builder's priority here,
     * which may be null.
     */
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * Goes into the same map getHeaders() fills, so a value put under User-Agent, Cookie or
     * Authorization is overwritten there, while any other key stays for every later getHeaders()
     * call.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener drops the result without notice.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getCacheKey() {
        // Prefers a url set through setUrl. Otherwise it falls back to getUrl().
        return url == null ? getUrl() : url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The three built-in values are rewritten on every call, so each time the stack sends the
        // request it picks up the current agent, cookies and token.
        headers.put("User-Agent", UserAgentManager.getUserAgent());

        List<Cookie> cookies = CookieUtils.loadCookies();
        headers.put("Cookie", buildCookieHeader(cookies));

        // If getToken returns null, the map holds null, and OkHttpStack skips null values, so no
        // Authorization header goes out.
        headers.put("Authorization", TokenManager.getToken());

        // Returns the live map rather than a copy, so changes by the caller persist into later
        // calls.
        return headers;
    }

    @Override
    public Priority getPriority() {
        // A priority that was never set, or was set to null, counts as NORMAL.
        return priority == null ? Priority.NORMAL : priority;
    }

    // The app's modified Volley kept these on Request: an OkHttp interceptor, the running call,
    // upload and download progress listeners, and hooks that read the response body.

    private Interceptor interceptor;

    /**
     * OkHttpStack sets this before executing; only cancel() reads it.
     */
    private Call call;

    /**
     * When this is non-null, OkHttpStack wraps the request body in a ProgressRequestBody that
     * reports to it.
     */
    private UploadProgressListener uploadProgressListener;

    /**
     * Read by MAIN_THREAD_DELIVERY; null means no progress is posted.
     */
    private DownloadProgressListener downloadProgressListener;

    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    public Interceptor getInterceptor() {
        return interceptor;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    /** Cancelling the request also cancels its running OkHttp call. */
    @Override
    public void cancel() {
        // Volley's cancelled flag is set first. A request that has not been sent yet has no call
        // and only gets the flag.
        super.cancel();
        if (call != null) {
            call.cancel();
        }
    }

    public void setUploadProgressListener(UploadProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
    }

    public UploadProgressListener getUploadProgressListener() {
        return uploadProgressListener;
    }

    public void setDownloadProgressListener(DownloadProgressListener downloadProgressListener) {
        this.downloadProgressListener = downloadProgressListener;
    }

    public DownloadProgressListener getDownloadProgressListener() {
        return downloadProgressListener;
    }

    /** Bytes of the request body written so far, called on the network thread. */
    public interface UploadProgressListener {
        void onProgress(long total, long current);
    }

    /** Bytes of the response body read so far, called on the main thread. */
    public interface DownloadProgressListener {
        void onProgress(long total, long current);
    }

    /** Hands download progress of a request to its listener. */
    public interface ProgressDelivery {
        void postProgress(Request<?> request, long total, long current);
    }

    /** Posts progress to the request's download listener on the main thread. */
    public static final ProgressDelivery MAIN_THREAD_DELIVERY = new ProgressDelivery() {
        // Created once for the shared instance; posting to the main looper moves the listener call
        // off the network thread.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void postProgress(Request<?> request, final long total, final long current) {
            // Precondition: the request must be a BaseRequest, as this cast requires.
            final DownloadProgressListener listener = ((BaseRequest<?>) request).getDownloadProgressListener();
            // The cancel check happens when posting, not when the Runnable later runs.
            if (listener != null && !request.isCanceled()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(total, current);
                    }
                });
            }
        }
    };

    /** Reads the response body; a response without one gives an empty array. */
    public byte[] handleEntity(HttpResponse httpResponse, ByteArrayPool pool, ProgressDelivery listener)
            throws IOException, ServerError {
        // An entity is read by the concrete class's entityToBytes, which may post progress.
        if (httpResponse.getEntity() != null) {
            return entityToBytes(httpResponse, pool, listener);
        }
        return new byte[]{};
    }

    /**
     * Reads the response body. A plain request has no download listener, so it reports no progress;
     * BinaryRequest and MultipartRequest read theirs in chunks.
     */
    public byte[] entityToBytes(HttpResponse httpResponse, ByteArrayPool pool, ProgressDelivery listener)
            throws IOException, ServerError {
        // EntityUtils.toByteArray returns null when the entity has no content stream; that case
        // becomes a ServerError, which OkHttpStack turns into an IOException.
        byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
        if (bytes == null) {
            throw new ServerError();
        }
        return bytes;
    }

    /**
     * Passes the request on unchanged, reads only the response's Date header and returns the
     * response untouched; it logs a debug line when CookieExpiryStore accepts the date and reports
     * a login success.
     */
    class LoginCheckInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            okhttp3.Response response = chain.proceed(chain.request());

            String responseDate = response.headers().get("Date");
            if(responseDate == null){
                LogUtils.warn(TAG, "Http response does not contains date header.");
            } else {
                if(CookieExpiryStore.getInstance().checkResponseDate(responseDate)) {
                    if(CookieExpiryStore.getInstance().isLoginSuccess()){
                        LogUtils.debug(TAG, "Login success.");
                    }
                }
            }

            return response;
        }
    }

    /**
     * This is the default interceptor from the constructor. OkHttpStack adds it to the client it
     * builds for this request, so it runs on the network thread each time the request is sent.
     */
    public class DateInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            okhttp3.Response response = chain.proceed(chain.request());

            Headers headers = response.headers();
            // This is overwritten even when the header is missing, which sets the shared field to
            // null.
            lastResponseDate = headers.get("Date");
            if(TokenManager.hasAuthFailure(headers)){
                LogUtils.debug("RequestPlus", "thread id " + Thread.currentThread().getId());
                CookieExpiryStore.getInstance().onAuthFailure();
            }

            return response;
        }
    }
}
