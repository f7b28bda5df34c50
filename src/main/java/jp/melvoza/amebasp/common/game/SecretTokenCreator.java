/*
 * Builds a signature token: the values are joined with ':' into one string, and the result is the
 * lowercase hex HMAC-SHA256 of its UTF-8 bytes, keyed by the secret's UTF-8 bytes.
 */
package jp.melvoza.amebasp.common.game;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.arnx.jsonic.JSON;

/**
 * 値の並びに秘密鍵で署名したトークンを作成する.
 */
public final class SecretTokenCreator {

    private static final String ALGORITHM = "HmacSHA256";

    private SecretTokenCreator() {
    }

    /**
     * 値を順に ":" でつないだ文字列の HMAC-SHA256 を16進で返す. 文字列・数値・真偽値はそのまま、
     * null は空文字、配列や Bean は JSON で文字列化する.
     */
    public static String createToken(final String secret, final Object[] values) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // The separator is added before every value after the first, even a null one, so
            // positions are kept; for example, {"a", null, 3} becomes "a::3".
            if (i > 0) {
                text.append(':');
            }
            final Object value = values[i];
            if (value == null) {
                continue;
            }
            if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
                text.append(value);
            } else {
                // Any other object is encoded as JSON, so an int array {1,2} adds "[1,2]".
                text.append(JSON.encode(value));
            }
        }
        try {
            final Charset utf8 = Charset.forName("UTF-8");
            final Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret.getBytes(utf8), ALGORITHM));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : mac.doFinal(text.toString().getBytes(utf8))) {
                // Each byte is masked to 0–255 and written as two hex digits, so the 32-byte MAC
                // always gives 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (final Exception e) {
            // A null or empty secret, or a missing algorithm, surfaces as an unchecked
            // IllegalStateException that wraps the cause.
            throw new IllegalStateException(e);
        }
    }
}
