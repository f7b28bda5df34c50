/*
 * Replacement for the GClue utility library's ImageQueue: a bitmap cache keyed by a string that
 * holds at most its capacity, dropping the least recently used entry first.
 */
package com.gclue.util;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageQueue {

    private final Map<String, Bitmap> images;

    public ImageQueue(final int capacity) {
        images = new LinkedHashMap<String, Bitmap>(capacity, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized Bitmap get(String key) {
        return images.get(key);
    }

    public synchronized void put(String key, Bitmap image) {
        images.put(key, image);
    }
}
