package jp.co.cyberagent.coinplaza.coinpusher;

import android.graphics.Rect;

import java.util.List;

import jp.co.cyberagent.common.texture.Sprite;

/**
 * スプライト描画順のソータ用インターフェースです。
 *
 */
public interface ISpriteSortable {

    /**
     * スプライト描画順序ソートします。
     *
     * @param sprites スプライトリスト
     * @param rct ビューサイズ
     * @return 描画順序を変更したら{@code true}、変更しなかったら{@code false}
     */
    public boolean sort(final List<Sprite> sprites, final Rect rct);
}
