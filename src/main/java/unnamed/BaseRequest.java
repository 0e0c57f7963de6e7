package unnamed;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

/**
 * 请求对象基类
 * */
public abstract class BaseRequest<T> extends Request<T> {
    /**
     * Log tag, also used by LoginCheckInterceptor.
     */
    private static final String TAG = "RequestPlus";


    /**
     * Refilled on every k() call, and values added through addHeader persist between calls.
     */
    private Map<String, String> headers = new HashMap<>();

    private nr.b<T> listener;

    public String url;

    private Priority priority;

    /**
     * Static and shared: the Date of the latest response from any request, on any thread.
     */
    public static String lastResponseDate = null;


    public BaseRequest(int method, String url, nr.b<T> listener,
                       nr.a errorListener) {
        this(method, url, listener, errorListener, null);
    }

    public BaseRequest(int method, String url, nr.b<T> listener,
                       nr.a errorListener, aog interceptor) {
        super(method, url, errorListener);
        this.listener = listener;

        // A null interceptor is replaced, so every request records the Date header via
        // DateInterceptor.
        if(interceptor == null){
            interceptor = new DateInterceptor();
        }

        a(interceptor);
    }



    /**
     * Example: cookies a=1 and b=2 produce "a=1;b=2;", with a trailing ';'. An empty list yields
     * "".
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

    public static String getHeaderValue(HttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }


    /**
     * True if Accept-Ranges is exactly "bytes" or Content-Range starts with "bytes".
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


    public static boolean hasGzipEncoding(HttpResponse response) {
        return TextUtils.equals(getHeaderValue(response, "content-Encoding"), "gizp");
    }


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
    public nr.b<T> getListener() {
        return listener;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    @Override
    protected void b(T response) {
        if (listener != null) {
            listener.a(response);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String g() {
        // Prefers a url set through setUrl. Otherwise it falls back to f().
        return url == null ? f() : url;
    }

    @Override
    public Map<String, String> k() throws AuthFailureError {
        // These three headers are overwritten on every call, so values set with addHeader under
        // the same names are replaced.
        headers.put("User-Agent", UserAgentManager.getUserAgent());

        List<Cookie> cookies = CookieUtils.loadCookies();
        headers.put("Cookie", buildCookieHeader(cookies));

        headers.put("Authorization", TokenManager.getToken());

        return headers;
    }

    @Override
    public Priority u() {
        // An unset priority is reported as NORMAL.
        return priority == null ? Priority.NORMAL : priority;
    }

    /**
     * Only logs: a response without a Date header is warned about, and a login is logged only when
     * both checks pass.
     */
    class LoginCheckInterceptor implements aog {
        @Override
        public aon a(aog.a chain) throws IOException {
            aon response = chain.a(chain.a());

            String responseDate = response.g().a("Date");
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

    public class DateInterceptor implements aog {
        @Override
        public aon a(aog.a chain) throws IOException {
            aon response = chain.a(chain.a());

            aof headers = response.g();
            // Overwritten by every response, and set to null when the header is absent.
            lastResponseDate = headers.a("Date");
            // An auth failure is reported to CookieExpiryStore, and the response is still passed
            // through unchanged.
            if(TokenManager.hasAuthFailure(headers)){
                LogUtils.debug("RequestPlus", "thread id " + Thread.currentThread().getId());
                CookieExpiryStore.getInstance().onAuthFailure();
            }

            return response;
        }
    }
}
