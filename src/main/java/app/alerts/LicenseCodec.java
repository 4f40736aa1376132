/*
 * Text and digest helpers for licence codes: the charset codes are hashed in, the normal form a
 * typed code is compared in, and a plain SHA-256 digest cut to the length the caller asks for.
 */
package app.alerts;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class LicenseCodec {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private LicenseCodec() {}

    /** Upper case, with spaces, dashes and anything else outside A-Z and 0-9 left out. */
    public static String normalize(String code) {
        if (code == null) return "";
        return code.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    /** The first {@code length} bytes of the SHA-256 of {@code data}. */
    public static byte[] digest(byte[] data, int length) {
        try {
            byte[] full = MessageDigest.getInstance("SHA-256").digest(data);
            byte[] out = new byte[Math.min(length, full.length)];
            System.arraycopy(full, 0, out, 0, out.length);
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
