package unnamed;

import com.android.volley.Request;
import com.android.volley.ServerError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * This request yields the raw response bytes, and the response headers are kept in
 * responseHeaders.
 */
public class BinaryRequest extends BaseRequest<byte[]> {
    private Map<String, String> headers3;
    private StreamListener streamListener;

    public interface StreamListener {
        void onStreamReady(InputStream stream);
    }


    /**
     * Set during parsing and read by callers after the response arrives.
     */
    public Map<String, String> responseHeaders;//请求响应上来的头

    public BinaryRequest(Builder builder) {
        // No interceptor is passed, so BaseRequest installs its DateInterceptor.
        super(builder.method, builder.url, builder.listener, builder.errorListener);
        a(builder.requestHook);
    }


    @Override
    protected nr<byte[]> a(
            np response) {
        // Headers are captured before the body is wrapped, so they stay available alongside the
        // bytes.
        this.responseHeaders = response.c;
        return nr.a(response.b,
                od.a(response));
    }


    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    @Override
    public byte[] a(HttpResponse httpResponse, ny pool, ns listener) throws IOException, ServerError {
        // A response without an entity yields an empty array, never null.
        if(httpResponse.getEntity() != null){
            return b(httpResponse, pool, listener);
        }

        return new byte[]{};
    }

    @Override
    public byte[] b(HttpResponse httpResponse, ny pool, ns listener)
            throws IOException, ServerError {
        HttpEntity httpEntity = httpResponse.getEntity();
        on byteArrayOutputStream = new on(pool, (int) httpEntity.getContentLength());
        byte[] bytes = null;
        try {
            // total is the declared length from the entity, so progress is reported against that
            // value.
            long total = httpEntity.getContentLength();
            InputStream responseStream = httpEntity.getContent();
            if (responseStream == null) {
                throw new ServerError();
            }
            // The buffer is borrowed from the pool and handed back in the finally block. The call
            // there passes bytes even if it is still null because getContent threw.
            bytes = pool.a(1024);
            long current = 0;
            int len;

            //处理字节读写
            while ((len = responseStream.read(bytes)) != -1) {
                byteArrayOutputStream.write(bytes, 0, len);
                current += len;
                // Progress is reported after every chunk with the running byte count.
                listener.a(this, total, current);
            }

            return byteArrayOutputStream.toByteArray();
        } finally {
            try {
                // Close the InputStream and release the resources by "consuming the content".
                httpEntity.consumeContent();
            } catch (IOException e) {
                nu.a("Error occured when calling consumingContent",
						new Object[0]);
            }
            pool.a(bytes);
            byteArrayOutputStream.close();
        }
    }



    /**
     * 请求构建器
     */
    public static class Builder {
        /**
         * The default is method 0, unlike FormRequest.Builder, whose default is 1.
         */
        private int method = 0;

        private String url;

        private nr.b<byte[]> listener;

        private nr.a errorListener;

        private Request.b requestHook;


        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }


        public Builder setRequestHook(Request.b requestHook) {
            this.requestHook = requestHook;
            return this;
        }


        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setErrorListener(nr.a errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setListener(nr.b<byte[]> listener) {
            this.listener = listener;
            return this;
        }

        public BinaryRequest build() {
            return new BinaryRequest(this);
        }

    }
}
