/*
 * Static checks that throw IllegalStateException with the given message, plus a stream copy
 * helper.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Takes an int, not a boolean: any nonzero value throws, and only 0 passes.
     */
    static void checkState(int expression, String message) {
        if (expression != 0)
            throw new IllegalStateException(message);
    }

    static void copy(InputStream is, OutputStream os, byte[] buf)
            throws IOException {
        int read;
        // Copies in chunks of up to buf.length bytes until read returns -1; neither stream is
        // closed here.
        while ((read = is.read(buf)) != -1) {
            os.write(buf, 0, read);
        }
    }

    public static void checkNotNull(Object object, String message) {
        if (object == null)
            throw new IllegalStateException(message);
    }

    static void checkNotEmpty(String string, String message) {
        checkNotNull(string, message);
        // Whitespace-only strings fail as well as null and empty ones.
        if ("".equals(string.trim()))
            throw new IllegalStateException(message);
    }

    static void checkNull(Object object, String message) {
        if (object != null)
            throw new IllegalStateException(message);
    }
}
