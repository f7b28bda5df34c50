/*
 * Compile-time constants for the OAuth setup: a connection mode name, the OAuth server base URL, a
 * flag for running as the home app, and a client ID, secret and scope for each of two API clients.
 */
package jp.melvoza.amebasp.common.oauth;

/**
 * OAuth関連の定数.
 */
public final class MelvozaOAuthConst {

    /** 接続先モード (product, staging, sap) */
    public static final String MODE = "staging";

    /** OAuthサーバーURL */
    public static final String OAUTH_SERVER_URL = "http://oauth.platform.example/";

    /** Melvoza SP ホームアプリとして動作するかどうか */
    public static final boolean IS_MELVOZA = false;

    /** Melvoza API のクライアント情報 */
    public static final String MELVOZA_CLIENT_ID = "coinpusher";
    public static final String MELVOZA_CLIENT_SECRET = "coinpusher-secret";
    public static final String MELVOZA_SCOPE = "melvoza";

    /** アメゴールド API のクライアント情報 */
    public static final String AMEGOLD_CLIENT_ID = "coinpusher-gold";
    public static final String AMEGOLD_CLIENT_SECRET = "coinpusher-gold-secret";
    public static final String AMEGOLD_SCOPE = "gold";

    private MelvozaOAuthConst() {
    }
}
