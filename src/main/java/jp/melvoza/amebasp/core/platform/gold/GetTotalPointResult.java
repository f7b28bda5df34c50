/*
 * Holds a user's Melvoza ID and total points.
 */
package jp.melvoza.amebasp.core.platform.gold;

import java.io.Serializable;

/**
 * 総獲得PT数 取得結果.
 */
public class GetTotalPointResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int, so a point that was never set reads as 0, not null.
     */
    private int point;

    private String melvozaId;

    public int getPoint() {
        return point;
    }

    public void setPoint(final int point) {
        this.point = point;
    }

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(final String melvozaId) {
        this.melvozaId = melvozaId;
    }
}
