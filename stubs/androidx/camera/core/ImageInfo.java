// Stand-in for CameraX's ImageInfo: the rotation of a frame from the plain camera device.
package androidx.camera.core;

public interface ImageInfo {
    /** Degrees to turn the frame clockwise so that it is upright at the use case's target rotation. */
    int getRotationDegrees();
}
