/*
 * Holds the fixed numeric game ID, the game key and the secret used for signing game tokens, all
 * as compile-time constants.
 */
package jp.melvoza.amebasp.common.game;

/**
 * ゲーム許諾のための定数.
 */
public final class MelvozaSPGameAuthorityConst {

    /** ゲームID */
    public static final long GAME_ID = 3419L;

    /** ゲームキー */
    public static final String GAME_KEY = "coinpusher";

    /** ゲームトークンの署名に使う秘密鍵 */
    public static final String GAME_SECRET = "coinpusher-game-secret";

    private MelvozaSPGameAuthorityConst() {
    }
}
