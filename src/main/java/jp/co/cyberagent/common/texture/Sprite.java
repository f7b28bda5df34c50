package jp.co.cyberagent.common.texture;

/**
 * 描画順を並べ替える対象のスプライト (ISpriteSortable が扱う型).
 */
public class Sprite {
}
