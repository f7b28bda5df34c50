/*
 * Holds the points drawn by a point-draw call; being an Integer, the value can be null, while an
 * int would default to 0.
 */
package jp.melvoza.amebasp.core.platform.gold;

import java.io.Serializable;

/**
 * ポイント減算 結果.
 */
public class DrawPointResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer drawPoint;

    public Integer getDrawPoint() {
        return drawPoint;
    }

    public void setDrawPoint(final Integer drawPoint) {
        this.drawPoint = drawPoint;
    }
}
