/*
 * Tests whether a string is null, empty or only whitespace; for example, "  " gives true.
 */
package jp.melvoza.amebasp.common.util;

/**
 * 文字列ユーティリティ.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * null、空文字、空白のみの場合に true を返す.
     */
    public static boolean isBlank(final String str) {
        return str == null || str.trim().length() == 0;
    }
}
