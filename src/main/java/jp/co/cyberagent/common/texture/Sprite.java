package jp.co.cyberagent.common.texture;

import android.graphics.Rect;

/**
 * テクスチャ上の1枚の絵 (描いた文字列1行など) の位置と大きさ.
 */
public class Sprite {

    /** テクスチャ上の範囲 (ピクセル) */
    public final Rect rect;

    public Sprite(Rect rect) {
        this.rect = rect;
    }
}
