/*
 * Downloads raw bytes and delivers them as the result, keeping the response headers on the
 * request. The body is read in 1024-byte chunks from a shared pool. After each chunk, the running
 * count and the entity's content length go to a ProgressDelivery, which in OkHttpStack posts to
 * the download listener on the main thread. Instances come from Builder, which sets the method,
 * URL, listeners and retry count.
 */
package unnamed;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class BinaryRequest extends BaseRequest<byte[]> {
    private StreamListener streamListener;

    public interface StreamListener {
        void onStreamReady(InputStream stream);
    }


    /**
     * Filled in parseNetworkResponse on Volley's worker thread; null until a response has been
     * parsed.
     */
    public Map<String, String> responseHeaders;//请求响应上来的头

    public BinaryRequest(Builder builder) {
        // No interceptor is passed, so the request gets a DateInterceptor.
        super(builder.method, builder.url, builder.listener, builder.errorListener);
        setDownloadProgressListener(builder.downloadProgressListener);
        // Only the retry count comes from the builder; timeout and backoff keep Volley's defaults.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, builder.retryCount,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }


    @Override
    protected Response<byte[]> parseNetworkResponse(
            NetworkResponse response) {
        this.responseHeaders = response.headers;
        // The cache headers are parsed so that Volley can cache the bytes under the request's
        // cache key.
        return Response.success(response.data,
                HttpHeaderParser.parseCacheHeaders(response));
    }


    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    @Override
    public byte[] handleEntity(HttpResponse httpResponse, ByteArrayPool pool, ProgressDelivery listener) throws IOException, ServerError {
        if(httpResponse.getEntity() != null){
            return entityToBytes(httpResponse, pool, listener);
        }

        return new byte[]{};
    }

    @Override
    public byte[] entityToBytes(HttpResponse httpResponse, ByteArrayPool pool, ProgressDelivery listener)
            throws IOException, ServerError {
        HttpEntity httpEntity = httpResponse.getEntity();
        // The content length only presizes the output buffer, which grows if the body turns out
        // longer.
        PoolingByteArrayOutputStream byteArrayOutputStream = new PoolingByteArrayOutputStream(pool, (int) httpEntity.getContentLength());
        byte[] bytes = null;
        try {
            // This stays -1 when the server gave no length, and that -1 is the total the listener
            // receives.
            long total = httpEntity.getContentLength();
            InputStream responseStream = httpEntity.getContent();
            if (responseStream == null) {
                throw new ServerError();
            }
            // A pooled scratch buffer of at least 1024 bytes, handed back in finally even when
            // reading fails.
            bytes = pool.getBuf(1024);
            long current = 0;
            int len;

            //处理字节读写
            while ((len = responseStream.read(bytes)) != -1) {
                byteArrayOutputStream.write(bytes, 0, len);
                current += len;
                // Example: a 3000-byte body read 1024 bytes at a time posts 1024, 2048, then 3000
                // against a total of 3000. Shorter reads give more and smaller steps.
                listener.postProgress(this, total, current);
            }

            return byteArrayOutputStream.toByteArray();
        } finally {
            try {
                // Close the InputStream and release the resources by "consuming the content".
                httpEntity.consumeContent();
            } catch (IOException e) {
                VolleyLog.v("Error occured when calling consumingContent");
            }
            // ByteArrayPool.returnBuf ignores null, which covers failures before the buffer was
            // taken.
            pool.returnBuf(bytes);
            byteArrayOutputStream.close();
        }
    }



    /**
     * 请求构建器
     */
    public static class Builder {
        /**
         * 0 is Volley's GET, the default for binary downloads.
         */
        private int method = 0;

        private String url;

        private Response.Listener<byte[]> listener;

        private Response.ErrorListener errorListener;

        private BaseRequest.DownloadProgressListener downloadProgressListener;

        /**
         * Volley's default retry count applies unless setRetryCount changes it.
         */
        private int retryCount = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;


        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }


        public Builder setDownloadProgressListener(BaseRequest.DownloadProgressListener downloadProgressListener) {
            this.downloadProgressListener = downloadProgressListener;
            return this;
        }


        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setListener(Response.Listener<byte[]> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Alias of setListener.
         */
        public Builder setSuccessListener(Response.Listener<byte[]> listener) {
            return setListener(listener);
        }

        /**
         * Alias of setDownloadProgressListener.
         */
        public Builder setProgressListener(BaseRequest.DownloadProgressListener progressListener) {
            return setDownloadProgressListener(progressListener);
        }

        /**
         * How often a failed request is retried.
         */
        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public BinaryRequest build() {
            return new BinaryRequest(this);
        }

    }
}
