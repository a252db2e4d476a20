// Stand-in for CameraX's ImageAnalysis: while bound with an analyzer, frames of the plain camera
// device's scene (RGBA_8888, as the sensor holds them) reach the analyzer on its executor about
// every 100 ms, one at a time (KEEP_ONLY_LATEST: the next only after the last was closed).
package androidx.camera.core;

import android.graphics.Rect;
import android.view.Surface;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    private Executor executor;
    private Analyzer analyzer;
    /** The frame handed out and not yet closed, or null. */
    private FrameProxy pending;
    /** Reused for the next frame once the frame that holds it was closed. */
    private ByteBuffer buffer;
    private FrameProxy last;

    private ImageAnalysis(int targetRotation, ResolutionSelector resolutionSelector) {
        super(targetRotation, resolutionSelector);
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        pending = null;
    }

    public synchronized void clearAnalyzer() {
        executor = null;
        analyzer = null;
        pending = null;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    @Override
    void onUnbound() {
        synchronized (this) {
            pending = null;
        }
    }

    @Override
    void onFrameTick(Camera camera) {
        synchronized (this) {
            if (analyzer == null || pending != null) {
                return;
            }
        }
        Camera.Frame frame = camera.frameFor(this);
        byte[] rgba = frame.rgba();
        Analyzer target;
        Executor targetExecutor;
        FrameProxy proxy;
        synchronized (this) {
            if (analyzer == null || pending != null || this.camera != camera) {
                return;
            }
            if (buffer == null || buffer.capacity() != rgba.length || (last != null && !last.closed)) {
                buffer = ByteBuffer.allocateDirect(rgba.length);
            }
            buffer.clear();
            buffer.put(rgba);
            buffer.rewind();
            proxy = new FrameProxy(frame.bitmap.getWidth(), frame.bitmap.getHeight(), frame.rotationDegrees, buffer);
            pending = proxy;
            last = proxy;
            target = analyzer;
            targetExecutor = executor;
        }
        try {
            targetExecutor.execute(() -> {
                boolean current;
                synchronized (this) {
                    current = analyzer == target && this.camera != null;
                }
                if (current) {
                    target.analyze(proxy);
                } else {
                    proxy.close();
                }
            });
        } catch (RejectedExecutionException e) {
            proxy.close();
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final class FrameProxy implements ImageProxy {
        private final int width;
        private final int height;
        private final int rotationDegrees;
        private final PlaneProxy plane;
        private boolean closed;

        FrameProxy(int width, int height, int rotationDegrees, ByteBuffer buffer) {
            this.width = width;
            this.height = height;
            this.rotationDegrees = rotationDegrees;
            this.plane = new PlaneProxy() {
                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }

                @Override
                public int getRowStride() {
                    // Always exactly width * 4 in this stub, so rows carry no padding; real
                    // CameraX RGBA_8888 frames can have padded rows, so their row stride may be
                    // larger than width * 4.
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }
            };
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> rotationDegrees;
        }

        @Override
        public Rect getCropRect() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] {plane};
        }

        @Override
        public void close() {
            synchronized (ImageAnalysis.this) {
                closed = true;
                if (pending == this) {
                    pending = null;
                }
            }
        }
    }

    public static final class Builder {
        /**
         * Defaults to Surface.ROTATION_0 in this stub, unlike CameraX, which takes the default
         * display's rotation when no target rotation is set.
         */
        private int targetRotation = Surface.ROTATION_0;
        private ResolutionSelector resolutionSelector;

        public Builder setTargetRotation(int targetRotation) {
            this.targetRotation = targetRotation;
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        /** Accepted; the device always delivers RGBA_8888. */
        public Builder setOutputImageFormat(int outputImageFormat) {
            return this;
        }

        /** Accepted; the device always keeps only the latest frame. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetRotation, resolutionSelector);
        }
    }
}
