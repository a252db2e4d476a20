// Stand-in for CameraX's CameraInfo: the rotation of the plain camera device's sensor (orientation
// 90 on both lenses) relative to a target rotation.
package androidx.camera.core;

import android.view.Surface;

public final class CameraInfo {
    private static final int SENSOR_ORIENTATION = 90;

    private final int lensFacing;

    CameraInfo(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** The sensor's rotation relative to the natural orientation (Surface.ROTATION_0). */
    public int getSensorRotationDegrees() {
        return getSensorRotationDegrees(Surface.ROTATION_0);
    }

    /**
     * Degrees to turn a buffer clockwise so that it is upright at the given Surface.ROTATION_*:
     * (sensor - display) on the back lens, (sensor + display) on the front lens.
     */
    public int getSensorRotationDegrees(int relativeRotation) {
        int display;
        switch (relativeRotation) {
            case Surface.ROTATION_0: display = 0; break;
            case Surface.ROTATION_90: display = 90; break;
            case Surface.ROTATION_180: display = 180; break;
            case Surface.ROTATION_270: display = 270; break;
            default: throw new IllegalArgumentException("Unsupported surface rotation: " + relativeRotation);
        }
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            return (SENSOR_ORIENTATION + display) % 360;
        }
        return (SENSOR_ORIENTATION - display + 360) % 360;
    }
}
