/*
 * Serializable search condition that holds only a keyword string, read back through its getter by
 * whatever runs the game search.
 */
package jp.melvoza.amebasp.game.games;

import java.io.Serializable;

/**
 * ゲーム検索条件.
 */
public class GameSearchCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(final String keyword) {
        this.keyword = keyword;
    }
}
