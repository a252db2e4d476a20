// Stand-in for MediaPipe's BitmapExtractor: gives back the Bitmap behind an MPImage (used by the
// FaceLandmarker stand-in).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
    private BitmapExtractor() {
    }

    public static Bitmap extract(MPImage image) {
        return image.bitmap();
    }
}
