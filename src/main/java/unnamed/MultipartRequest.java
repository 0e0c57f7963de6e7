/*
 * Posts a multipart form built with OkHttp's MultipartBody and returns the reply as a string. The
 * Builder adds text fields and file parts to a MultipartBody.Builder. The constructor builds the
 * body once, and getBody() and getBodyContentType() serialize it and report its content type to
 * Volley. Upload progress comes from the base-class listener that OkHttpStack wraps around the
 * body. The reply is read in chunks that post download progress, after one byte is first read on
 * its own and handed to the optional ProgressListener.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class MultipartRequest extends BaseRequest<String> {

    /**
     * Volley's POST value; every multipart request uses it.
     */
    private static final int METHOD_POST = 1;

    private static final String TAG = "MultipartRequest";

    /**
     * Content type given to every file part.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Optional; it receives the value returned by the single-byte read in entityToBytes.
     */
    private ProgressListener progressListener;

    /**
     * Starts at NORMAL; setPriority(null) makes getPriority() return null, since no fallback
     * applies here.
     */
    private Priority priority = Priority.NORMAL;

    /**
     * Every getBody() call serializes these same parts again.
     */
    private MultipartBody multipartBody = null;

    public interface ProgressListener {
        void onProgress(int bytes);
    }


    public MultipartRequest(Builder builder) {
        // No interceptor is passed, so the request gets a DateInterceptor.
        super(METHOD_POST, builder.url, builder.listener, builder.errorListener);
        setUploadProgressListener(builder.uploadProgressListener);
        setDownloadProgressListener(builder.downloadProgressListener);
        // Building here fixes the parts and boundary, so later Builder changes do not reach this
        // request. With no field or file added, OkHttp's build() throws IllegalStateException.
        multipartBody = builder.bodyBuilder.build();
    }

    @Override
    protected Response<String> parseNetworkResponse(
            NetworkResponse response) {
        String parsed;
        try {
            // An unsupported charset falls back to the platform default below.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    /**
     * This overrides the base setter, so getPriority() below returns the value stored here.
     */
    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
    }


    @Override
    public byte[] entityToBytes(HttpResponse httpResponse, ByteArrayPool pool, ProgressDelivery listener)
            throws IOException, ServerError {
        HttpEntity httpEntity = httpResponse.getEntity();
        // The content length only presizes the output buffer, which grows as needed.
        PoolingByteArrayOutputStream byteArrayOutputStream = new PoolingByteArrayOutputStream(pool, (int) httpEntity.getContentLength());
        byte[] bytes = null;
        try {
            long total = httpEntity.getContentLength();
            LogUtils.debug(TAG, "totalSize " + total);
            InputStream responseStream = httpEntity.getContent();
            if (responseStream == null) {
                throw new ServerError();
            }
            bytes = pool.getBuf(1024);
            long current = 0;
            int len;

            // One byte is read before the chunk loop. It goes into the output unless the stream
            // has already ended, in which case it is -1, and an empty body hands that -1 to
            // progressListener.
            int byteReaded = responseStream.read();
            LogUtils.debug(TAG, "First byte is " + byteReaded);
            if(progressListener != null){
                progressListener.onProgress(byteReaded);
            }
            if (byteReaded != -1) {
                byteArrayOutputStream.write(byteReaded);
            }
            //处理字节读写
            while ((len = responseStream.read(bytes)) != -1) {
                byteArrayOutputStream.write(bytes, 0, len);
                current += len;
                // current counts only bytes read in the loop, not the byte read above. Example: a
                // 1025-byte body read in one step posts 1024 against a total of 1025.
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
            // returnBuf ignores null, which covers a failure before the buffer was taken.
            pool.returnBuf(bytes);
            byteArrayOutputStream.close();
        }
    }

    @Override
    public String getBodyContentType() {
        // The content type is taken from the multipart body so that it matches the boundary used
        // in getBody().
        return multipartBody.contentType().toString();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        Buffer buffer = new Buffer();
        try {
            // A failure while writing is only logged, and whatever reached the buffer by then is
            // returned as the body.
            multipartBody.writeTo(buffer);
        } catch (Exception e) {
            LogUtils.debug(TAG, "getBody() error: " + e);
        }
        // readByteArray drains the buffer, so each call starts from a fresh Buffer.
        return buffer.readByteArray();
    }

    @Override
    public Priority getPriority() {
        // Returns priority, which defaults to NORMAL.
        return priority;
    }

    public static class Builder {

        private String url;
        private Response.Listener<String> listener;
        private Response.ErrorListener errorListener;

        private BaseRequest.UploadProgressListener uploadProgressListener;
        private BaseRequest.DownloadProgressListener downloadProgressListener;

        /**
         * Package-visible so the request constructor can build it; the FORM type set below makes
         * the parts go out as multipart/form-data.
         */
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();

        public Builder() {
            bodyBuilder.setType(MultipartBody.FORM);
        }

        /**
         * Returns the text after the last '/': "/data/a/b.jpg" gives "b.jpg". A path without '/'
         * gives an empty file name.
         */
        private String fileNameOf(String path) {
            LogUtils.debug(TAG, "File path: " + path);
            return (!TextUtils.isEmpty(path) && path.lastIndexOf("/") != -1)
                    ? path.substring(path.lastIndexOf("/") + 1) : "";
        }

        /**
         * 添加通用参数
         */
        public Builder addDefaultParams() {
            // These are the same three values FormRequest adds as common parameters, sent here as
            // form fields.
            this.addFormField("platform", "a");//安卓标识
            this.addFormField("version", LejentUtils.getVersionName());
            this.addFormField("install_id", UserInfo.getInstance().getInstallId());

            return this;
        }

        public Builder setDownloadProgressListener(BaseRequest.DownloadProgressListener downloadProgressListener) {
            this.downloadProgressListener = downloadProgressListener;
            return this;
        }

        /**
         * The casts require the callback to be both a Response.Listener and a
         * Response.ErrorListener.
         */
        public Builder setListeners(ResponseCallback listener) {
            setListener((Response.Listener) listener);
            setErrorListener((Response.ErrorListener) listener);
            return this;
        }

        public Builder setUploadProgressListener(BaseRequest.UploadProgressListener uploadProgressListener) {
            this.uploadProgressListener = uploadProgressListener;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addFormField(String fieldName, String fieldValue) {
            // Null and empty values both become an empty field, so the field name is always sent.
            bodyBuilder.addFormDataPart(fieldName, TextUtils.isEmpty(fieldValue)? "": fieldValue);
            return this;
        }

        public Builder addFormFields(Map<String, String> fields) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                addFormField(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setListener(Response.Listener<String> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setSuccessListener(Response.Listener<String> listener) {
            return setListener(listener);
        }

        /**
         * An empty name or path, a path that is not a regular file, or an empty file is skipped
         * without notice. OkHttp reads the file only when the body is written.
         */
        public Builder addFilePart(String fieldName, String binaryStreamPath) {
            if (!TextUtils.isEmpty(fieldName)
                    && !TextUtils.isEmpty(binaryStreamPath)) {
                File f = new File(binaryStreamPath);
                if (f.isFile() && f.length() > 0) {
                    bodyBuilder.addFormDataPart(fieldName, fileNameOf(binaryStreamPath), RequestBody.create(OCTET_STREAM, f));
                }
            }
            return this;
        }

        public MultipartRequest build() {
            // An empty URL is refused here, before the multipart body is built.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("Url is empty");
            }
            return new MultipartRequest(this);
        }

    }
}
