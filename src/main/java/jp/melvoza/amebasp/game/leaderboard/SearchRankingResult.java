/*
 * Serializable result of a ranking search: the returned rows in rankingList plus a separate
 * totalCount number.
 */
package jp.melvoza.amebasp.game.leaderboard;

import java.io.Serializable;
import java.util.List;

/**
 * ランキング検索結果.
 */
public class SearchRankingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RankingDto> rankingList;

    /**
     * Primitive long, so unlike the boxed numbers in RankingDto an unset total reads as 0, never
     * null.
     */
    private long totalCount;

    public List<RankingDto> getRankingList() {
        return rankingList;
    }

    public void setRankingList(final List<RankingDto> rankingList) {
        this.rankingList = rankingList;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(final long totalCount) {
        this.totalCount = totalCount;
    }
}
