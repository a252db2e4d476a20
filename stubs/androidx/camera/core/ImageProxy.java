// Stand-in for CameraX's ImageProxy: a frame handed to an ImageAnalysis.Analyzer.
package androidx.camera.core;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    Rect getCropRect();

    PlaneProxy[] getPlanes();

    /** Hands the frame back; the next frame comes only after this. */
    @Override
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
