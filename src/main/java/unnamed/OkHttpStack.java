package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HTTP stack based on OkHttp.
 */
public class OkHttpStack implements oe {
    private static final String TAG = "OkHttpStack";

    /**
     * Rebuilt for every request in a(). Only the most recent client is kept.
     */
    private aoj client;
    //当前请求对应的Call
    private anq call;
    /**
     * Shared across requests: timeouts and interceptors are overwritten each time.
     */
    private aoj.a clientBuilder;

    public OkHttpStack() {
        this(new aoj.a());
    }

    /**
     * Create a OkHttpStack with a custom OkHttpClient builder
     *
     * @param clientBuilder builder used to create the client
     */
    public OkHttpStack(aoj.a clientBuilder) {
        // The builder is required because a() rebuilds the client from it.
        if (clientBuilder == null) {
            throw new IllegalArgumentException("OkHttpClient can't be null.");
        }
        this.clientBuilder = clientBuilder;
    }

    private static aom buildRequestBody(Request<?> request) throws AuthFailureError {
        byte[] body = request.s();
        if (body == null) {
            return null;
        } else {
            // When K() is non-null, the body is wrapped in ProgressRequestBody together with it.
            // Otherwise a plain body is used.
            return request.K() == null ? aom.a(aoh.a(request.r()), body) :
                    new ProgressRequestBody(aoh.a(request.r()), body, request.K());
        }
    }

    private static HttpEntity toHttpEntity(aon response) throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        aoo body = response.h();
        // The entity takes the body stream and its length from the OkHttp body.
        entity.setContent(body.d());
        entity.setContentLength(body.b());

        LogUtils.verbose("Volley", "Content length " + body.b() + " header " + response.b("Content-Length"));

        entity.setContentEncoding(response.b("Content-Encoding"));
        // The content type is set only when the body reports one.
        if (body.a() != null) {
            entity.setContentType(body.a().a());
        }
        return entity;
    }

    @SuppressWarnings("deprecation")
    private static ProtocolVersion toProtocolVersion(Protocol protocol) {
        ProtocolVersion version;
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
                // Any protocol not listed here aborts the request with an error.
                throw new IllegalAccessError("Unknown protocol.");
        }

        return version;
    }

    private static void setMethodAndBody(aol.a builder, Request<?> request)
            throws IOException, AuthFailureError {
        builder.a(request.f());
        switch (request.a()) {
            // -1 sends a body only when one exists.
            case -1:
                byte[] body = request.s();
                if (body != null) {
                    builder.a(aom.a(aoh.a(request.r()), body));
                }
                break;
            case 0:
                builder.a();
                break;
            // 1, 2 and 7 all take their body from buildRequestBody, which may return null.
            case 1:
                builder.a(buildRequestBody(request));
                break;
            case 2:
                builder.c(buildRequestBody(request));
                break;
            case 3:
                builder.c();
                break;
            case 4:
                builder.b();
                break;
            case 5:
                // OPTIONS and TRACE are sent without a body.
                builder.a("OPTIONS", (aom) null);
                break;
            case 6:
                builder.a("TRACE", (aom) null);
                break;
            case 7:
                builder.d(buildRequestBody(request));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * 获取call对象
     */
    public anq getCall() {
        return this.call;
    }

    @Override
    public HttpResponse a(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        int timeoutMs = request.v();
        // The same request timeout is applied to all three builder timeouts. For example, 2500 ms
        // sets each to 2500 ms.
        clientBuilder.a(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.b(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.c(timeoutMs, TimeUnit.MILLISECONDS);

        // The builder is shared, so clearing stops one request's interceptor from leaking into the
        // next.
        this.clientBuilder.a().clear(); //移除原有的拦截器

        if(request.A() != null){
            clientBuilder.a(request.A());
            LogUtils.debug(TAG, "interceptor set success.");
        }

        // The client must be built after the timeouts and the interceptor are set, or it would
        // miss them.
        client = this.clientBuilder.c();

        aol.a okRequestBuilder = new aol.a();

        okRequestBuilder.a(request.f());

        Map<String, String> headers = request.k();
        // Header entries with null values are skipped. The request's own headers are added before
        // additionalHeaders.
        for (final String name : headers.keySet()) {
            if(headers.get(name) != null) okRequestBuilder.b(name, headers.get(name));
        }
        for (final String name : additionalHeaders.keySet()) {
            if(additionalHeaders.get(name) != null) okRequestBuilder.b(name, additionalHeaders.get(name));
        }

        setMethodAndBody(okRequestBuilder, request);

        aol okRequest = okRequestBuilder.d();
        // The call is stored and handed to the request before the blocking execute, so it can be
        // reached while the request is running.
        this.call = null;
        this.call = client.a(okRequest);
        request.a(call);

        aon okResponse = call.b();

        BasicStatusLine responseStatus = new BasicStatusLine(
                toProtocolVersion(okResponse.b()), okResponse.c(),
                okResponse.e());
        BasicHttpResponse response = new BasicHttpResponse(responseStatus);
        response.setEntity(toHttpEntity(okResponse));

        aof responseHeaders = okResponse.g();
        // Every response header is copied in order. Entries with a null name are skipped.
        for (int i = 0, len = responseHeaders.a(); i < len; i++) {
            final String name = responseHeaders.a(i), value = responseHeaders
                    .b(i);

            if(name != null) {
                LogUtils.verbose("Volley", "Header name " + name);
                response.addHeader(new BasicHeader(name, value));
            }
        }

        return response;
    }

    public aoj getClient() {
        return this.client;
    }
}
