/*
 * Extends Volley's network response with an input stream carried alongside the byte data; each
 * constructor passes its other arguments to the matching superclass constructor.
 */
package unnamed;

import java.io.InputStream;
import java.util.Map;

/**
 * Returns stream for http entity
 */
public class StreamNetworkResponse extends com.android.volley.NetworkResponse {
    /**
     * Set once at construction and exposed directly for the consumer to read.
     */
    public final InputStream stream;

    public StreamNetworkResponse(int statusCode, byte[] data, InputStream stream, Map<String, String> headers, boolean notModified) {
        super(statusCode, data, headers, notModified);
        this.stream = stream;
    }

    public StreamNetworkResponse(byte[] data, InputStream stream) {
        super(data);
        this.stream = stream;
    }

    public StreamNetworkResponse(byte[] data, InputStream stream, Map<String, String> headers) {
        super(data, headers);
        this.stream = stream;
    }

}
