/*
 * Contract for a bitmap cache keyed by URI, filled from a Bitmap or a local file.
 */
package com.pribedex.shreG.util;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageCache {
    public void addBitmap(String uri, Bitmap bitmap);
    public void addBitmap(String uri, File localUri);
    public Bitmap getBitmap(String uri);
    public void clear();
}
