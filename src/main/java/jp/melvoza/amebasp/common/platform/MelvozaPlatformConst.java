/*
 * Turns the run mode into the platform server URLs. The static block picks one of three config
 * bundles from MelvozaOAuthConst.MODE, falling back to the staging bundle, and copies each URL key
 * into a public constant. Because this runs during class initialization, MODE must be settled
 * before any code first touches this class. A missing bundle or key makes class initialization
 * fail, and every class that depends on it fails too.
 */
package jp.melvoza.amebasp.common.platform;

import java.util.ResourceBundle;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;

/**
 * Holds the server URLs, read once when the class loads, from the config bundle chosen by
 * MelvozaOAuthConst.MODE.
 */
public class MelvozaPlatformConst {

    /** 自前PFサーバーURL */
    public static final String PLATFORM_SERVER_URL;

    /** アメーバアクティビティサーバーURL */
    public static final String MELVOZA_ACTIVITY_SERVER_URL;

    /** アメーバ報酬サーバーURL */
    public static final String REWARD_SERVER_URL;

    /** アメーバライセンスサーバーURL */
    public static final String LICENCE_SERVER_URL;

    /** アメーバプレミアムサーバーURL */
    public static final String PREMIUM_SERVER_URL;

    /** メンテナンスURL */
    public static final String MAINTENANCE_URL;

    public static final String SPAPI_SERVER_URL;

    /** データフォーマット */
    public static final String DATA_FORMAT = "json";

    /**
     * Only the static block uses this bundle, through getPropertyString; nothing reads it after
     * initialization.
     */
    private static ResourceBundle configResourceBundle;

    private MelvozaPlatformConst() {
    }

    static {
        // Calling equals on the literal means a null MODE does not throw and falls through to the
        // staging bundle.
        if ("product".equals(MelvozaOAuthConst.MODE)) {
            configResourceBundle = ResourceBundle.getBundle("melvozaSPConfig_product");
        } else if ("staging".equals(MelvozaOAuthConst.MODE)) {
            configResourceBundle = ResourceBundle.getBundle("melvozaSPConfig_staging");
        } else if ("sap".equals(MelvozaOAuthConst.MODE)) {
            configResourceBundle = ResourceBundle.getBundle("melvozaSPConfig_sap");
        } else {
            // 不明なモードの場合はステージング設定を読み込む
            configResourceBundle = ResourceBundle.getBundle("melvozaSPConfig_staging");
        }
        // These assignments must come after the bundle is chosen, because getPropertyString reads
        // configResourceBundle. getString throws MissingResourceException for an absent key.
        PLATFORM_SERVER_URL = getPropertyString("PLATFORM_SERVER_URL");
        MELVOZA_ACTIVITY_SERVER_URL = getPropertyString("MELVOZA_ACTIVITY_SERVER_URL");
        REWARD_SERVER_URL = getPropertyString("REWARD_SERVER_URL");
        LICENCE_SERVER_URL = getPropertyString("LICENCE_SERVER_URL");
        PREMIUM_SERVER_URL = getPropertyString("PREMIUM_SERVER_URL");
        MAINTENANCE_URL = getPropertyString("MAINTENANCE_URL");
        SPAPI_SERVER_URL = getPropertyString("SPAPI_SERVER_URL");
    }

    private static String getPropertyString(final String key) {
        // trim strips whitespace around a property value, such as a trailing space in the
        // properties file, so the URL is clean before clients append paths to it.
        return configResourceBundle.getString(key).trim();
    }
}
