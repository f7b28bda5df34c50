/*
 * Returns the context of a fixed other package, or the caller's own context when that package is
 * not installed.
 */
package jp.melvoza.amebasp.common.android.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * コンテキストのユーティリティ.
 */
public final class ContextUtil {

    /** Melvoza SP ホームアプリのパッケージ名 */
    private static final String MELVOZA_SP_HOME_PACKAGE = "jp.melvoza.amebasp.home";

    private ContextUtil() {
    }

    /**
     * Melvoza SP ホームアプリのコンテキストを返す. インストールされていない場合は渡されたコンテキストを返す.
     */
    public static Context getMelvozaSPHomeContext(final Context context) {
        try {
            // CONTEXT_IGNORE_SECURITY lets the package context load even when the two apps do not
            // share a user ID.
            return context.createPackageContext(MELVOZA_SP_HOME_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
        } catch (final NameNotFoundException e) {
            return context;
        }
    }
}
