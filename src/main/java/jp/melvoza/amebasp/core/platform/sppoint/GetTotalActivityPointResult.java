/*
 * Holds a user's activity point total, with its status code and Melvoza ID.
 */
package jp.melvoza.amebasp.core.platform.sppoint;

import java.io.Serializable;

/**
 * アクティビティポイント合計 取得結果.
 */
public class GetTotalActivityPointResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer statusCode;

    private String melvozaId;

    /**
     * An int, so a point that was never set reads as 0, the same as a real zero total.
     */
    private int point;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(final Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(final String melvozaId) {
        this.melvozaId = melvozaId;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(final int point) {
        this.point = point;
    }
}
