// Stand-in for CameraX's UseCase: the base of Preview, ImageAnalysis and ImageCapture, holding the
// target rotation, the resolution selector and the plain camera device it is bound to.
package androidx.camera.core;

import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

public abstract class UseCase {
    private static final Size DEFAULT_SIZE = new Size(640, 480);

    final ResolutionSelector resolutionSelector;
    volatile int targetRotation;
    /** The device this use case is bound to, or null. Set by Camera.attach and Camera.detach. */
    volatile Camera camera;

    UseCase(int targetRotation, ResolutionSelector resolutionSelector) {
        this.targetRotation = targetRotation;
        this.resolutionSelector = resolutionSelector;
    }

    /** The device's buffer size for this use case: the strategy's bound size, or 640x480. */
    Size bufferSize() {
        if (resolutionSelector == null || resolutionSelector.getResolutionStrategy() == null
                || resolutionSelector.getResolutionStrategy().getBoundSize() == null) {
            return DEFAULT_SIZE;
        }
        return resolutionSelector.getResolutionStrategy().getBoundSize();
    }

    /** Called on the main thread after the use case was bound to camera. */
    void onBound() {
    }

    /** Called after the use case was unbound, on any thread. */
    void onUnbound() {
    }

    /** Called on the device's scheduler thread about every 100 ms while bound. */
    void onFrameTick(Camera camera) {
    }
}
