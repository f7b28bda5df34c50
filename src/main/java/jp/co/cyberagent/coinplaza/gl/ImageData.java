/*
 * Turns images from resources, assets, streams or encoded bytes into a width, a height and an RGBA
 * byte array for native code. Every loader ends in loadBitmap, which copies pixels through a
 * static ARGB buffer. That buffer is shared by all instances and guarded by the class lock. It
 * only grows, until setNull drops it after loading.
 */
package jp.co.cyberagent.coinplaza.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * ネイティブに渡す画像: 幅、高さと RGBA の画素 (1画素4バイト、左上から行順).
 */
public class ImageData {

    public int width;

    public int height;

    public byte[] pixels;

    /** 読み込みの間使い回す ARGB の作業領域. setNull() で手放す. */
    private static int[] argb;

    /**
     * 読み込みが済んだら作業領域を手放す.
     */
    public static synchronized void setNull() {
        argb = null;
    }

    /**
     * drawable などのリソースを密度で拡大縮小せずに読む.
     */
    public boolean loadImage(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, decodeResource scales the bitmap to the screen density, so width and
        // height would differ from the file's.
        options.inScaled = false;
        return loadBitmap(BitmapFactory.decodeResource(context.getResources(), resId, options));
    }

    /**
     * assets の画像を読む.
     */
    public boolean loadImage(Context context, String path) {
        try {
            // Delegates to the stream loader, which closes the stream; only opening the asset can
            // throw here, and that returns false.
            return loadImage(context.getAssets().open(path));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 画像のストリームを読んで閉じる.
     */
    public boolean loadImage(InputStream in) {
        try {
            return loadBitmap(BitmapFactory.decodeStream(in));
        } finally {
            try {
                // A failed close is ignored, and the decode result stands.
                in.close();
            } catch (IOException e) {
            }
        }
    }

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
        synchronized (ImageData.class) {
            // The buffer is reused when large enough; for example, a 64x64 image after a 128x128
            // one uses the first 4096 of 16384 ints.
            if (argb == null || argb.length < width * height) {
                argb = new int[width * height];
            }
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            // A new pixels array is made for each load, so reusing the shared buffer never alters
            // arrays already handed out.
            pixels = new byte[width * height * 4];
            for (int i = 0; i < width * height; i++) {
                // Reorders each ARGB int into R, G, B, A bytes, and each byte cast keeps the low 8
                // bits; for example, 0x80FF2010 becomes FF, 20, 10, 80.
                pixels[i * 4] = (byte) (argb[i] >> 16);
                pixels[i * 4 + 1] = (byte) (argb[i] >> 8);
                pixels[i * 4 + 2] = (byte) argb[i];
                pixels[i * 4 + 3] = (byte) (argb[i] >>> 24);
            }
        }
        return true;
    }
}
