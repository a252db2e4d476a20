// Stand-in for CameraX's Preview: while bound, hands its SurfaceProvider a SurfaceRequest of the
// plain camera device's buffer size, and the device draws scene frames into the provided Surface.
package androidx.camera.core;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.resolutionselector.ResolutionSelector;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;
    private SurfaceRequest request;
    private boolean requestPosted;

    private Preview(int targetRotation, ResolutionSelector resolutionSelector) {
        super(targetRotation, resolutionSelector);
    }

    /**
     * Sets the provider that receives this preview's SurfaceRequests on the main thread; while
     * bound, a new request replaces the current one. Null ends the current request.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        synchronized (this) {
            this.surfaceProvider = surfaceProvider;
        }
        if (camera != null) {
            postRequest();
        }
    }

    /** Changes the target rotation; a current request's listener gets the new TransformationInfo. */
    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
        Camera current = camera;
        SurfaceRequest currentRequest;
        synchronized (this) {
            currentRequest = request;
        }
        if (current != null && currentRequest != null) {
            currentRequest.updateTransformationInfo(transformationInfo(current, currentRequest.getResolution()));
        }
    }

    @Override
    void onBound() {
        postRequest();
    }

    @Override
    void onUnbound() {
        SurfaceRequest ended;
        synchronized (this) {
            ended = request;
            request = null;
        }
        if (ended != null) {
            ended.end();
        }
    }

    @Override
    void onFrameTick(Camera camera) {
        SurfaceRequest current;
        synchronized (this) {
            current = request;
        }
        if (current != null && current.hasSurface()) {
            current.draw(camera.frameFor(this).bitmap);
        }
    }

    private synchronized void postRequest() {
        if (!requestPosted) {
            requestPosted = true;
            new Handler(Looper.getMainLooper()).post(this::sendRequest);
        }
    }

    /** Main thread: ends the current request and, if bound with a provider, sends a new one. */
    private void sendRequest() {
        SurfaceRequest old;
        SurfaceRequest fresh = null;
        SurfaceProvider provider;
        synchronized (this) {
            requestPosted = false;
            old = request;
            provider = surfaceProvider;
            Camera current = camera;
            if (current != null && provider != null) {
                Size size = bufferSize();
                fresh = new SurfaceRequest(size, current, transformationInfo(current, size));
            }
            request = fresh;
        }
        if (old != null) {
            old.end();
        }
        if (fresh != null) {
            provider.onSurfaceRequested(fresh);
        }
    }

    private SurfaceRequest.TransformationInfo transformationInfo(Camera camera, Size size) {
        int rotation = targetRotation;
        return new SurfaceRequest.TransformationInfo(new Rect(0, 0, size.getWidth(), size.getHeight()),
                camera.getCameraInfo().getSensorRotationDegrees(rotation), rotation);
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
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

        public Preview build() {
            return new Preview(targetRotation, resolutionSelector);
        }
    }
}
