/*
 * Adapts OkHttp to Volley's HttpStack interface. Each performRequest rebuilds an OkHttpClient with
 * the request's timeout and interceptor, turns the Volley request's URL, headers, method and body
 * into an OkHttp request, and executes it synchronously. The reply becomes an Apache HttpResponse,
 * and its body is then read through the request's handleEntity hook, which may post download
 * progress. The resulting bytes replace the stream entity. performRequest casts every request to
 * BaseRequest, for its interceptor and upload listener and to hand it the running call so it can
 * cancel it.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HTTP stack based on OkHttp.
 */
public class OkHttpStack implements HttpStack {
    private static final String TAG = "OkHttpStack";

    /**
     * Shared by every instance; it keeps returned buffers up to 4096 bytes in total for reuse by
     * the body readers.
     */
    private static final ByteArrayPool BYTE_POOL = new ByteArrayPool(4096);

    /**
     * Rebuilt for every request in performRequest(). Only the most recent client is kept.
     */
    private OkHttpClient client;
    //当前请求对应的Call
    private Call call;
    /**
     * Shared across requests and changed under its own lock in performRequest, which overwrites
     * the caller's timeouts and clears its interceptors.
     */
    private OkHttpClient.Builder clientBuilder;

    public OkHttpStack() {
        // Starts from a default OkHttp builder.
        this(new OkHttpClient.Builder());
    }

    /**
     * Create a OkHttpStack with a custom OkHttpClient builder
     *
     * @param clientBuilder builder used to create the client
     */
    public OkHttpStack(OkHttpClient.Builder clientBuilder) {
        // The builder is required because performRequest() rebuilds the client from it.
        if (clientBuilder == null) {
            throw new IllegalArgumentException("OkHttpClient can't be null.");
        }
        this.clientBuilder = clientBuilder;
    }

    private static RequestBody buildRequestBody(Request<?> request) throws AuthFailureError {
        // getBody() reads the form parameters or a subclass body; null means there is nothing to
        // send.
        byte[] body = request.getBody();
        if (body == null) {
            // OkHttp refuses POST, PUT and PATCH without a body, so a request without params
            // sends an empty one.
            return RequestBody.create(MediaType.parse(request.getBodyContentType()), new byte[0]);
        } else {
            // When getUploadProgressListener() is non-null, the body is wrapped in ProgressRequestBody
            // together with it. Otherwise a plain body is used.
            return ((BaseRequest<?>) request).getUploadProgressListener() == null ? RequestBody.create(MediaType.parse(request.getBodyContentType()), body) :
                    new ProgressRequestBody(MediaType.parse(request.getBodyContentType()), body, ((BaseRequest<?>) request).getUploadProgressListener());
        }
    }

    private static HttpEntity toHttpEntity(Response response) throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody body = response.body();
        // The entity holds OkHttp's unread stream, so the body is read once, later, by
        // handleEntity.
        entity.setContent(body.byteStream());
        // OkHttp reports -1 when the size is unknown, and that -1 becomes the total in progress
        // reports.
        entity.setContentLength(body.contentLength());

        LogUtils.verbose("Volley", "Content length " + body.contentLength() + " header " + response.header("Content-Length"));

        entity.setContentEncoding(response.header("Content-Encoding"));
        if (body.contentType() != null) {
            // Only the top-level type is kept: "application/json; charset=utf-8" gives
            // "application".
            entity.setContentType(body.contentType().type());
        }
        return entity;
    }

    @SuppressWarnings("deprecation")
    private static ProtocolVersion toProtocolVersion(Protocol protocol) {
        ProtocolVersion version;
        // Maps OkHttp's protocol to an Apache version for the status line; any constant not listed
        // throws.
        switch (protocol) {
            case HTTP_1_0:
                version = new ProtocolVersion("HTTP", 1, 0);
                break;
            case HTTP_1_1:
                version = new ProtocolVersion("HTTP", 1, 1);
                break;
            case SPDY_3:
                version = new ProtocolVersion("SPDY", 3, 0);
                break;
            case HTTP_2:
                version = new ProtocolVersion("HTTP", 2, 0);
                break;
            default:
                throw new IllegalAccessError("Unknown protocol.");
        }

        return version;
    }

    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request)
            throws IOException, AuthFailureError {
        builder.url(request.getUrl());
        switch (request.getMethod()) {
            // -1 is Volley's legacy GET-or-POST. With a body it becomes a POST without progress
            // wrapping; without one the builder keeps OkHttp's default GET.
            case -1:
                byte[] body = request.getBody();
                if (body != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), body));
                }
                break;
            case 0:
                builder.get();
                break;
            // 1, 2 and 7 all take their body from buildRequestBody, empty when there is none.
            case 1:
                builder.post(buildRequestBody(request));
                break;
            case 2:
                builder.put(buildRequestBody(request));
                break;
            case 3:
                builder.delete();
                break;
            case 4:
                builder.head();
                break;
            case 5:
                // OPTIONS and TRACE are sent with no body.
                builder.method("OPTIONS", (RequestBody) null);
                break;
            case 6:
                builder.method("TRACE", (RequestBody) null);
                break;
            case 7:
                builder.patch(buildRequestBody(request));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * 获取call对象
     */
    public Call getCall() {
        return this.call;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        int timeoutMs = request.getTimeoutMs();
        final OkHttpClient requestClient;
        // The lock on the shared builder keeps one request's timeouts and interceptor from mixing
        // into another's client while it is being built.
        synchronized (clientBuilder) {
            clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

            // This is cleared first so that only this request's interceptor runs; otherwise
            // interceptors would pile up across requests.
            this.clientBuilder.interceptors().clear(); //移除原有的拦截器

            if(((BaseRequest<?>) request).getInterceptor() != null){
                clientBuilder.addInterceptor(((BaseRequest<?>) request).getInterceptor());
                LogUtils.debug(TAG, "interceptor set success.");
            }

            // The built client keeps its own copy of these settings, so later builder changes do
            // not touch this request.
            requestClient = this.clientBuilder.build();
            client = requestClient;
        }

        okhttp3.Request.Builder okRequestBuilder = new okhttp3.Request.Builder();

        okRequestBuilder.url(request.getUrl());

        // For a BaseRequest this call rebuilds the User-Agent, Cookie and Authorization values on
        // each attempt.
        Map<String, String> headers = request.getHeaders();
        for (final String name : headers.keySet()) {
            // addHeader appends, so a name found in both maps is sent twice; null values are
            // skipped.
            if(headers.get(name) != null) okRequestBuilder.addHeader(name, headers.get(name));
        }
        for (final String name : additionalHeaders.keySet()) {
            if(additionalHeaders.get(name) != null) okRequestBuilder.addHeader(name, additionalHeaders.get(name));
        }

        setMethodAndBody(okRequestBuilder, request);

        okhttp3.Request okRequest = okRequestBuilder.build();
        this.call = null;
        Call requestCall = requestClient.newCall(okRequest);
        // Both the stack field and the request get the call, so the request's cancel() can stop
        // this execute().
        this.call = requestCall;
        ((BaseRequest<?>) request).setCall(requestCall);

        // Blocks this worker thread until the response headers arrive; a cancelled call throws
        // IOException here.
        Response okResponse = requestCall.execute();

        BasicStatusLine responseStatus = new BasicStatusLine(
                toProtocolVersion(okResponse.protocol()), okResponse.code(),
                okResponse.message());
        BasicHttpResponse response = new BasicHttpResponse(responseStatus);
        // The stream entity must be set first, because handleEntity reads it back through
        // response.getEntity().
        response.setEntity(toHttpEntity(okResponse));

        Headers responseHeaders = okResponse.headers();
        for (int i = 0, len = responseHeaders.size(); i < len; i++) {
            final String name = responseHeaders.name(i), value = responseHeaders
                    .value(i);

            if(name != null) {
                LogUtils.verbose("Volley", "Header name " + name);
                response.addHeader(new BasicHeader(name, value));
            }
        }

        // The app's modified Volley read the body through the request's hook, which reports
        // download progress; Volley 1.2.1 does not, so the hook runs here.
        try {
            // The buffered bytes replace the stream entity, so Volley then reads a fully loaded
            // body.
            response.setEntity(new ByteArrayEntity(((BaseRequest<?>) request).handleEntity(response, BYTE_POOL,
                    BaseRequest.MAIN_THREAD_DELIVERY)));
        } catch (com.android.volley.ServerError e) {
            // A missing body stream reaches Volley as an IOException.
            throw new IOException("response without a body", e);
        }

        return response;
    }

    public OkHttpClient getClient() {
        // The client built for the most recent request on this stack, or null before the first
        // one.
        return this.client;
    }
}
