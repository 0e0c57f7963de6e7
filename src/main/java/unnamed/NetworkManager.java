package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lorvifen.homework.application.LorvifenApplication;

import java.nio.charset.Charset;

import okhttp3.OkHttpClient;

/**
 * Process-wide singleton that owns the request queue and its OkHttp-backed stack.
 */
public class NetworkManager {

    private OkHttpClient okHttpClient;
    private OkHttpStack httpStack;
    private RequestQueue requestQueue;
    /**
     * Holder idiom: the instance is built lazily and thread-safely on first getInstance call.
     */
    static class InstanceHolder {
        static NetworkManager instance = new NetworkManager();
    }

    private NetworkManager() {
        // Always true here since fields start null; the queue is created exactly once per
        // singleton.
        if (requestQueue == null) {
            httpStack = new OkHttpStack();
            requestQueue = Volley.newRequestQueue(LorvifenApplication.getInstance(), httpStack);
        }
    }
    
    public static NetworkManager getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * cancel the request
     */
    public void cancelRequest(BaseRequest<?> request) {
        // Skips null requests and those already reporting canceled, so canceling twice is
        // harmless.
        if (request != null && !request.isCanceled())
            request.cancel();
    }


    public <T> void addToRequestQueue(Request<T> request) {
        // Every queued request gets a 60000 ms timeout with zero retries, overriding any policy
        // set earlier by the caller.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0,
                1.0F));
        requestQueue.add(request);
    }

    /**
     * cancel all the request
     * @param tag the tag of the requests to cancel
     */
    public void cancelAll(Object tag){
        requestQueue.cancelAll(tag);
    }

    public void removeCacheEntry(String cacheKey) {
        // intentionally empty
    }

    /**
     * OkHttpClient is thread safe and this should be enough
     */
    public OkHttpClient getOkHttpClient(){
        // Lazy creation is unsynchronized; concurrent first calls may each build a client.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /**
     * Get a cached response body as a string.
     * @param url the key to find the cache
     * @return null if not successed
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getCachedString(String url){
        // Reads straight from the queue's cache; a missing entry yields null, and the body is
        // decoded as UTF-8 whatever the response charset.
        Cache.Entry entry = requestQueue.getCache().get(url);
        if (null == entry){
            return null;
        }
        return new String(entry.data, Charset.forName("UTF-8"));
    }

    public void cancelAllRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * Shorter policy: 5000 ms timeout, one retry, backoff multiplier 1.0.
     */
    public static class LongRetryPolicy extends DefaultRetryPolicy {
        public LongRetryPolicy() {
            super(5000, 1, 1.0F);
        }
    }
}
