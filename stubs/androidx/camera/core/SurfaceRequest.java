// Stand-in for CameraX's SurfaceRequest: a Preview's request for a Surface of the plain camera
// device's buffer size, with its TransformationInfo (nested here) and the Result handed back when
// the device is done with the Surface.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class SurfaceRequest {
    private final Size resolution;
    private final Camera camera;
    private TransformationInfo transformationInfo;
    private Executor infoExecutor;
    private TransformationInfoListener infoListener;
    private Surface surface;
    private Executor resultExecutor;
    private Consumer<Result> resultListener;
    private boolean ended;

    SurfaceRequest(Size resolution, Camera camera, TransformationInfo transformationInfo) {
        this.resolution = resolution;
        this.camera = camera;
        this.transformationInfo = transformationInfo;
    }

    public Size getResolution() {
        return resolution;
    }

    /** The camera this request is for. */
    public Camera getCamera() {
        return camera;
    }

    /**
     * The device draws frames into the surface until the request ends, then hands resultListener
     * a Result on executor. A second surface, or one for an ended request, is handed back at once.
     */
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        int refusal;
        synchronized (this) {
            if (this.surface == null && !ended) {
                this.surface = surface;
                this.resultExecutor = executor;
                this.resultListener = resultListener;
                return;
            }
            refusal = ended ? Result.RESULT_REQUEST_CANCELLED : Result.RESULT_SURFACE_ALREADY_PROVIDED;
        }
        run(executor, () -> resultListener.accept(new Result(refusal, surface)));
    }

    /** The listener gets the current TransformationInfo, and every later one, on executor. */
    public void setTransformationInfoListener(Executor executor, TransformationInfoListener listener) {
        TransformationInfo info;
        synchronized (this) {
            infoExecutor = executor;
            infoListener = listener;
            info = transformationInfo;
        }
        run(executor, () -> listener.onTransformationInfoUpdate(info));
    }

    void updateTransformationInfo(TransformationInfo info) {
        Executor executor;
        TransformationInfoListener listener;
        synchronized (this) {
            transformationInfo = info;
            executor = infoExecutor;
            listener = infoListener;
        }
        if (listener != null) {
            run(executor, () -> listener.onTransformationInfoUpdate(info));
        }
    }

    synchronized boolean hasSurface() {
        return surface != null && !ended;
    }

    /** Draws one frame into the provided surface; failures are ignored. */
    synchronized void draw(Bitmap frame) {
        if (surface == null || ended) {
            return;
        }
        try {
            Canvas canvas = surface.lockCanvas(null);
            try {
                canvas.drawBitmap(frame, 0, 0, null);
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
        } catch (RuntimeException e) {
            // A surface that cannot be drawn into just shows nothing.
        }
    }

    /** Ends the request; a provided surface goes back to its result listener. */
    void end() {
        Surface used;
        Executor executor;
        Consumer<Result> listener;
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
            used = surface;
            executor = resultExecutor;
            listener = resultListener;
        }
        if (used != null) {
            run(executor, () -> listener.accept(new Result(Result.RESULT_SURFACE_USED_SUCCESSFULLY, used)));
        }
    }

    private static void run(Executor executor, Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // The caller's executor is shut down: nobody is left to tell.
        }
    }

    public interface TransformationInfoListener {
        void onTransformationInfoUpdate(TransformationInfo transformationInfo);
    }

    /** How the device was done with a provided surface. */
    public static final class Result {
        public static final int RESULT_SURFACE_USED_SUCCESSFULLY = 0;
        public static final int RESULT_REQUEST_CANCELLED = 1;
        public static final int RESULT_SURFACE_ALREADY_PROVIDED = 3;

        private final int resultCode;
        private final Surface surface;

        Result(int resultCode, Surface surface) {
            this.resultCode = resultCode;
            this.surface = surface;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Surface getSurface() {
            return surface;
        }
    }

    /** Where the buffer's content is and how to turn it upright. */
    public static final class TransformationInfo {
        private final Rect cropRect;
        private final int rotationDegrees;
        private final int targetRotation;

        TransformationInfo(Rect cropRect, int rotationDegrees, int targetRotation) {
            this.cropRect = cropRect;
            this.rotationDegrees = rotationDegrees;
            this.targetRotation = targetRotation;
        }

        /** The whole buffer. */
        public Rect getCropRect() {
            return new Rect(cropRect);
        }

        /** Degrees to turn the buffer clockwise so that it is upright at the target rotation. */
        public int getRotationDegrees() {
            return rotationDegrees;
        }

        /** The Preview's Surface.ROTATION_* when this was made. */
        public int getTargetRotation() {
            return targetRotation;
        }
    }
}
