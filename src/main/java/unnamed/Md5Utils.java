/*
 * Computes MD5 digests of strings or files and renders them as 32 lower-case hex characters. Both
 * entry points take a fresh MessageDigest from newDigest, so no digest state is shared between
 * calls or threads. Both format the result with toHex.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex digits.
 */
public class Md5Utils {

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen; rethrowing
            // unchecked spares callers a try block.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff maps the signed byte to 0..255, so byte -1 prints as ff, not ffffffff. %02x
            // pads 10 to 0a, keeping every byte two characters wide.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The MD5 of the UTF-8 bytes of text; a null text counts as "". */
    public static String computeMd5(String text) {
        // A null text and an empty text give the same digest.
        return toHex(newDigest().digest((text == null ? "" : text).getBytes(Charset.forName("UTF-8"))));
    }

    /** The MD5 of a file's bytes, or "" when it cannot be read. */
    public static String computeMd5(File file) {
        MessageDigest digest = newDigest();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reading in 8 KB chunks means a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            LogUtil.w("Md5Utils", "md5 of " + file + " failed: " + e);
            // "" is the failure value callers must check for. A missing file throws
            // FileNotFoundException, an IOException, and also ends up here.
            return "";
        } finally {
            // in stays null if opening failed, so only a stream that was opened gets closed. A
            // close failure is ignored because the digest is already computed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
