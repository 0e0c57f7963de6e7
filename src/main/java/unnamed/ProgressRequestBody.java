/*
 * Wraps an in-memory byte array as an OkHttp request body. While OkHttp writes it, the bytes are
 * copied to the sink in small pieces, and after each piece is flushed the running total is
 * reported to an upload listener.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body over a byte array that reports write progress.
 */
public class ProgressRequestBody extends RequestBody {

    /**
     * Upper bound for each read. With full reads, a 5000-byte body reports 2048, then 4096, then
     * 5000 to the listener.
     */
    private static final int SEGMENT_SIZE = 2048;

    private MediaType contentType;
    private byte[] content;
    private BaseRequest.UploadProgressListener progressListener;

    public ProgressRequestBody(MediaType contentType, byte[] content, BaseRequest.UploadProgressListener progressListener){
        this.contentType = contentType;
        this.content = content;
        this.progressListener = progressListener;
    }

    @Override public long contentLength() throws IOException {
        return content.length;
    }

    @Override public MediaType contentType() {
        return contentType;
    }

    @Override public void writeTo(BufferedSink sink) throws IOException {
        if(content == null){
            throw new NullPointerException("body == null");
        }

        long totalLength = contentLength();
        long current = 0;

        Source source = null;
        try {
            source = Okio.source(new ByteArrayInputStream(content));

            long readCount;
            while ((readCount = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                current += readCount;
                // Flushing before notifying makes the reported count reflect bytes already passed
                // on to the sink, not just buffered.
                sink.flush();
                progressListener.onProgress(totalLength, current);
            }
        } finally {
            okhttp3.internal.Util.closeQuietly(source);
        }
    }

}
