/*
 * Serializable game search result wrapping a list of GameDto. The setter keeps the given list
 * reference, so later changes to that list show through the getter.
 */
package jp.melvoza.amebasp.game.games;

import java.io.Serializable;
import java.util.List;

/**
 * ゲーム検索結果.
 */
public class SearchGamesResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<GameDto> gameList;

    public List<GameDto> getGameList() {
        return gameList;
    }

    public void setGameList(final List<GameDto> gameList) {
        this.gameList = gameList;
    }
}
