// Stand-in for the HERE SDK's Image: holds a Bitmap for markers. No engine: nothing is drawn.
package com.here.android.mpa.common;

import android.graphics.Bitmap;

/** A marker icon. */
public class Image {
    private Bitmap bitmap;

    public Image() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isValid() {
        return bitmap != null;
    }

    public long getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public long getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
