/*
 * Replacement for the GClue font library's FntData: one bitmap font read from a BMFont XML
 * (.fnt) file, its line metrics, page image files and glyphs.
 */
package com.gclue.util.font;

import java.util.HashMap;
import java.util.Map;

public class FntData {

    /** One glyph: where it sits on its page and how it is placed on the line. */
    static class Glyph {
        int x;
        int y;
        int width;
        int height;
        int xoffset;
        int yoffset;
        int xadvance;
        int page;
    }

    int lineHeight;
    final Map<Integer, String> pages = new HashMap<Integer, String>();
    final Map<Integer, Glyph> glyphs = new HashMap<Integer, Glyph>();
}
