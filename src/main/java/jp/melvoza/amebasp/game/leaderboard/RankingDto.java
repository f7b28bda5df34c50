/*
 * Serializable bean for one ranking row: the user's melvozaId string, rank and score.
 * SearchRankingResult carries a list of these, and the boxed numbers stay null until set.
 */
package jp.melvoza.amebasp.game.leaderboard;

import java.io.Serializable;

/**
 * ランキングの1件.
 */
public class RankingDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String melvozaId;

    private Long rank;

    private Long score;

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(final String melvozaId) {
        this.melvozaId = melvozaId;
    }

    public Long getRank() {
        return rank;
    }

    public void setRank(final Long rank) {
        this.rank = rank;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(final Long score) {
        this.score = score;
    }
}
