/*
 * Compresses a file into a sibling file whose name ends in ".gzip" and returns that new file.
 * gzipFile builds the target name with appendGzipSuffix, streams the source through a
 * GZIPOutputStream in 1 KB chunks and closes the streams in a finally block. It then removes the
 * source, but only when the source's own name already ended in ".gzip".
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;

public class GzipUtils {

    public static File gzipFile(File uncompressedFile) throws IOException {
        File gzipFile = new File(appendGzipSuffix(uncompressedFile.getAbsolutePath()));
        // When the source already ends in ".gzip", the derived name equals it: "/a/b.gzip" maps
        // back to "/a/b.gzip". One more suffix is then added, giving "/a/b.gzip.gzip", so the file
        // being read is never opened for writing.
        if (gzipFile.equals(uncompressedFile.getAbsoluteFile())) {
            gzipFile = new File(gzipFile.getPath() + ".gzip");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPOutputStream gzipOS = null;
        try {
            fis = new FileInputStream(uncompressedFile);
            fos = new FileOutputStream(gzipFile.getAbsoluteFile());
            gzipOS = new GZIPOutputStream(fos);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }
        } finally {
            // Closing the gzip stream first writes out the remaining compressed data and trailer.
            // The streams are closed even when a read or write throws, and that exception still
            // reaches the caller.
            if (gzipOS != null) {
                gzipOS.close();
            }

            if (fos != null) {
                fos.close();
            }

            if (fis != null) {
                fis.close();
            }
        }

        // Reached only after a complete write, since any exception above leaves before this line.
        // A source such as "/a/b.txt" is kept, while "/a/b.gzip" is deleted once "/a/b.gzip.gzip"
        // has been written.
        deleteIfGzip(uncompressedFile);

        return gzipFile;
    }

    public static File gzipFileByPath(String uncompressedFilePath) throws IOException {
        File originalFile = new File(uncompressedFilePath);
        return gzipFile(originalFile);
    }

    private static String appendGzipSuffix(@NotNull String path) {
        String pathToGzip = path;
        if (!path.endsWith("gzip")) {
            pathToGzip += ".gzip";
        } else {
            // cut off everything after the first ".gzip"
            int index = path.indexOf(".gzip");
            if (index != 0 && index <= path.length() - 4) {
                pathToGzip = path.substring(0, index) + ".gzip";
            }
        }

        return pathToGzip;
    }

    private static void deleteIfGzip(File originalFile) {
        final String suffix = ".gzip";
        String path = originalFile.getAbsolutePath();
        if (path.endsWith(suffix) && originalFile.exists()) {
            if (originalFile.delete()) {
                // do nothing
            }
        }
    }
}
