/*
 * Serializable bean for the signed-in user's place on one leaderboard: rank, score and a flag
 * telling whether a score exists. All three are boxed.
 */
package jp.melvoza.amebasp.game.leaderboard;

import java.io.Serializable;

/**
 * ログインユーザーの順位.
 */
public class LoginUserRankDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long rank;

    private Long score;

    /**
     * Boxed Boolean, so besides true and false it is null until set, and unboxing that null into a
     * boolean throws.
     */
    private Boolean isScoreExist;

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

    public Boolean getIsScoreExist() {
        return isScoreExist;
    }

    public void setIsScoreExist(final Boolean isScoreExist) {
        this.isScoreExist = isScoreExist;
    }
}
