/*
 * Holds a process-wide Activity reference for building an OAuth manager outside an activity. It
 * also checks whether a service class is running by scanning the system's running-service list for
 * a matching class name.
 */
package jp.melvoza.amebasp.common.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

/**
 * サービスのユーティリティ.
 */
public final class ServiceUtil {

    /**
     * 通知サービスが OAuth 管理クラスを作るために使うアクティビティ.
     */
    public static Activity holdActivity;

    private ServiceUtil() {
    }

    /**
     * 指定のサービスが起動中の場合に true を返す.
     */
    public static boolean isServiceRunning(final Context context, final Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so no limit cuts off the search.
        for (final RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
