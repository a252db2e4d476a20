// Stand-in for MediaPipe's MPImage: an image handed to a task, here always backed by a Bitmap.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

import java.io.Closeable;

public class MPImage implements Closeable {
    private Bitmap bitmap;
    private final int width;
    private final int height;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Drops the image's hold on the bitmap; the bitmap itself stays the caller's. */
    @Override
    public void close() {
        bitmap = null;
    }

    Bitmap bitmap() {
        if (bitmap == null) {
            throw new IllegalStateException("The MPImage has been closed.");
        }
        return bitmap;
    }
}
