/*
 * Reports whether the device has an active, connected network by asking the system
 * ConnectivityManager; the OAuth manager checks it before each HTTP request it sends.
 */
package jp.melvoza.amebasp.common.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク状態のユーティリティ.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * ネットワークに接続されている場合に true を返す.
     */
    public static boolean isConnected(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the call returns null, which counts as offline.
        return info != null && info.isConnected();
    }
}
