package jp.melvoza.amebasp.game.games;

import java.io.Serializable;

/**
 * ゲーム検索結果.
 */
public class SearchGamesResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
