/*
 * Replacement for the GClue font library's FntConverter: composes a text's bitmap from the glyphs
 * of a bitmap font, whose page images are read from the app's assets.
 */
package com.gclue.util.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FntConverter {

    private final FntData[] fonts;

    /** asset path -> page image */
    private final Map<String, Bitmap> pageImages = new HashMap<String, Bitmap>();

    public FntConverter(FntData[] fonts) {
        this.fonts = fonts;
    }

    /**
     * The text drawn with font FONTINDEX, as wide as its glyphs' advances and one line high.
     * Characters the font lacks are left out. Null when there is no such font, nothing to draw,
     * or a page image cannot be read.
     */
    public Bitmap createBitmapFromAssets(Context context, String assetDir, int fontIndex, String text, int option) {
        if (text == null || fontIndex < 0 || fontIndex >= fonts.length || fonts[fontIndex] == null) {
            return null;
        }
        FntData font = fonts[fontIndex];
        int width = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            FntData.Glyph glyph = font.glyphs.get(text.codePointAt(i));
            if (glyph != null) {
                width += glyph.xadvance;
            }
        }
        if (width <= 0 || font.lineHeight <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, font.lineHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int x = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            FntData.Glyph glyph = font.glyphs.get(text.codePointAt(i));
            if (glyph == null) {
                continue;
            }
            Bitmap page = page(context, assetDir, font.pages.get(glyph.page));
            if (page == null) {
                return null;
            }
            canvas.drawBitmap(page, new Rect(glyph.x, glyph.y, glyph.x + glyph.width, glyph.y + glyph.height),
                    new Rect(x + glyph.xoffset, glyph.yoffset, x + glyph.xoffset + glyph.width,
                            glyph.yoffset + glyph.height), null);
            x += glyph.xadvance;
        }
        return bitmap;
    }

    private synchronized Bitmap page(Context context, String assetDir, String file) {
        if (file == null) {
            return null;
        }
        String path = assetDir + "/" + file;
        Bitmap image = pageImages.get(path);
        if (image == null) {
            try {
                InputStream in = context.getAssets().open(path);
                try {
                    image = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            }
            if (image != null) {
                pageImages.put(path, image);
            }
        }
        return image;
    }
}
