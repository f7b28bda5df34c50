/*
 * Packs text lines into one ARGB bitmap from the top down. createBitmap resets the bitmap and must
 * come first. Each addDrawText draws below the previous line and records its rectangle as a
 * Sprite. optimize trims the unused bottom to a power-of-two height.
 */
package jp.co.cyberagent.common.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字列を1行ずつ上から描き込むテクスチャ (ネイティブが getTexture で読む).
 */
public class Texture {

    /** 描いた絵. 縦に並べた順 */
    public final List<Sprite> sprites = new ArrayList<Sprite>();

    public Bitmap bitmap;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Y of the first free row; every sprite lies above it.
     */
    private int bottom;

    public void createBitmap(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        sprites.clear();
        bottom = 0;
    }

    /**
     * 文字列を次の行に描く. 収まらない場合は null.
     */
    public Sprite addDrawText(String text, float size, int red, int green, int blue) {
        paint.setTextSize(size);
        paint.setARGB(255, red, green, blue);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Text wider than the bitmap is clipped at the edge, and its sprite width is capped to
        // match.
        int width = Math.min(bitmap.getWidth(), (int) Math.ceil(paint.measureText(text)));
        int height = metrics.bottom - metrics.top;
        if (bottom + height > bitmap.getHeight()) {
            return null;
        }
        // metrics.top is negative, so bottom - top sets the baseline low enough for the tallest
        // glyphs to start at bottom.
        new Canvas(bitmap).drawText(text, 0, bottom - metrics.top, paint);
        Sprite sprite = new Sprite(new Rect(0, bottom, width, bottom + height));
        sprites.add(sprite);
        bottom += height;
        return sprite;
    }

    /**
     * 使っていない下側を、描いた行が収まる2のべき乗の高さまで切り詰める.
     */
    public void optimize() {
        int height = 1;
        // For example, 70 used rows give 128; with nothing drawn the height stays 1.
        while (height < bottom) {
            height *= 2;
        }
        if (height < bitmap.getHeight()) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height);
        }
    }
}
