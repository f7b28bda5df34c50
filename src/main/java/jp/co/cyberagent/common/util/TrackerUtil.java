/*
 * Wraps a single static analytics tracker. start creates and configures it, and until then every
 * tracking call and stop does nothing because the tracker is null. start reads the account id from
 * a resource bundle and records the device model and OS release as custom variables. It also
 * derives a path prefix from the package name, which trackPageView puts before every page.
 */
package jp.co.cyberagent.common.util;

import android.content.Context;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ResourceBundle;

import jp.co.cyberagent.common.CommonConstants;

/**
 * Google Analyticsのユーティリティクラス。
 *
 */
public final class TrackerUtil implements CommonConstants {

    private static final String TAG = "TrackerUtil";

    private static final boolean DEBUG = false;

    private static GoogleAnalyticsTracker tracker;

    /**
     * Stays empty unless start finds a dot after the first character of the package name.
     */
    private static String pkgName = "";

    private TrackerUtil() {

    }

    /**
     * Google Analyticsの初期化処理。
     * 
     * @param context コンテキスト
     * 
     */
    public static void start(Context context) {
        // getBundle throws if the bundle cannot be found and getString throws if the key is
        // missing, so start fails before the tracker is created.
        final ResourceBundle rb = ResourceBundle.getBundle("coinplaza");
        final String analyticsId = rb.getString("ANALYTICS_ID");

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(analyticsId, 60, context);
        tracker.setCustomVar(1, "model", Build.MODEL, 2);
        tracker.setCustomVar(2, "os-ver", Build.VERSION.RELEASE, 2);

        final String pkg = context.getPackageName();
        if (pkg != null) {
            // For package x.y.game the last dot gives the prefix "/game", so trackPageView("/top")
            // sends "/game/top".
            final int index = pkg.lastIndexOf(".");
            if (index > 0) {
                pkgName = "/" + pkg.substring(index + 1);
            }
        }
    }

    /**
     * Google Analyticsの終了処理。
     * 
     */
    public static void stop() {
        if (tracker != null) {
            tracker.stop();
        }
    }

    /**
     * ページビューを送信する。
     * 
     * @param page ページ名
     * 
     */
    public static void trackPageView(String page) {
        if (tracker != null) {
            page = pkgName + page;

            tracker.trackPageView(page);
        }
    }

    /**
     * イベントを送信する。
     * 
     * @param category カテゴリ
     * 
     * @param action アクション
     * 
     * @param label ラベル
     * 
     */
    public static void trackEvent(String category, String action, String label) {
        // Sends the event with a value of 1.
        trackEvent(category, action, label, 1);
    }

    /**
     * イベントを送信する。
     * 
     * @param category カテゴリ
     * 
     * @param action アクション
     * 
     * @param label ラベル
     * 
     * @param value 値
     * 
     */
    public static void trackEvent(String category, String action, String label, int value) {
        if (tracker != null) {
            tracker.trackEvent(category, action, label, value);
        }
    }
}
