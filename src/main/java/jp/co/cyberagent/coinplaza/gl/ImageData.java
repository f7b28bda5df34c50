package jp.co.cyberagent.coinplaza.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * ネイティブに渡す画像: 幅、高さと RGBA の画素 (1画素4バイト、左上から行順).
 */
public class ImageData {

    public int width;

    public int height;

    public byte[] pixels;

    /**
     * 画像ファイルのデータ (PNG など) を読む. null や読めないデータは false.
     */
    public boolean loadImage(byte[] data) {
        if (data == null) {
            return false;
        }
        return loadBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    /**
     * Bitmap の画素を読む. null は false.
     */
    public boolean loadBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        pixels = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            pixels[i * 4] = (byte) (argb[i] >> 16);
            pixels[i * 4 + 1] = (byte) (argb[i] >> 8);
            pixels[i * 4 + 2] = (byte) argb[i];
            pixels[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return true;
    }
}
