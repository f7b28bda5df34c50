/*
 * Declares one operation that takes a list of sprites and a texture rectangle and returns a
 * boolean.
 */
package jp.co.cyberagent.common.texture;

import android.graphics.Rect;

import java.util.List;

public interface ISpriteSortable {
    boolean sort(List<Sprite> sprites, Rect textureSize);
}
