/*
 * Robolectric test that loads a bitmap font from the app's assets and renders a three-character
 * string through FntConverter. It checks the string's width against the widths of its characters
 * rendered alone, its height against the font's line height, that white pixels were drawn, and
 * that an empty font slot gives null.
 */
package com.gclue.util.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text rendered from a bundled bitmap font. */
@RunWith(RobolectricTestRunner.class)
public class FntConverterTest {

    @Test
    public void textIsAsWideAsItsGlyphsAdvancesAndDrawn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FntData font = new FntXmlParser().parse(app.getAssets().open("font/font_R10_24px_white.fnt"));
        // The font goes into slot 1 and slot 0 stays null, so index 1 renders while index 0
        // exercises the missing-font path checked at the end.
        FntConverter converter = new FntConverter(new FntData[] {null, font});

        Bitmap text = converter.createBitmapFromAssets(app, "font", 1, "12位", 0);
        int advances = 0;
        for (String c : new String[] {"1", "2", "位"}) {
            // Each character is rendered on its own, and the sum of those widths is what the whole
            // string must measure. No spacing may be added between glyphs.
            advances += converter.createBitmapFromAssets(app, "font", 1, c, 0).getWidth();
        }
        assertEquals(advances, text.getWidth());
        // Height must equal the font's line height, whichever characters are drawn.
        assertEquals(font.lineHeight, text.getHeight());
        int white = 0;
        for (int x = 0; x < text.getWidth(); x++) {
            for (int y = 0; y < text.getHeight(); y++) {
                if (text.getPixel(x, y) == Color.WHITE) {
                    white++;
                }
            }
        }
        // More than 20 pure white pixels shows that glyphs were really drawn, not only a blank
        // bitmap of the right size.
        assertTrue(white > 20);
        // Slot 0 holds null, so the converter must return null here rather than throw.
        assertNull(converter.createBitmapFromAssets(app, "font", 0, "12", 0));
    }
}
