// Stand-in for CameraX's ImageCapture: takePicture writes the plain camera device's scene, as the
// sensor holds it, as a JPEG with the EXIF orientation that turns it upright.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAMERA_CLOSED = 3;
    public static final int ERROR_INVALID_CAMERA = 4;

    private ImageCapture(int targetRotation, ResolutionSelector resolutionSelector) {
        super(targetRotation, resolutionSelector);
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    /**
     * Writes the picture on the device's thread, then calls onImageSaved, or onError when unbound
     * or when the file cannot be written, on executor.
     */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, OnImageSavedCallback callback) {
        Camera bound = camera;
        if (bound == null) {
            fail(executor, callback, new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
            return;
        }
        Camera.SCHEDULER.execute(() -> {
            if (camera != bound) {
                fail(executor, callback, new ImageCaptureException(ERROR_CAMERA_CLOSED, "Camera is closed", null));
                return;
            }
            File file = outputFileOptions.file;
            try {
                Camera.Frame frame = bound.frameFor(this);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    if (!frame.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                        throw new IOException("JPEG encoding failed");
                    }
                }
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(frame.rotationDegrees)));
                exif.saveAttributes();
            } catch (IOException e) {
                fail(executor, callback, new ImageCaptureException(ERROR_FILE_IO,
                        "Failed to write " + file + ": " + e.getMessage(), e));
                return;
            } catch (RuntimeException e) {
                fail(executor, callback, new ImageCaptureException(ERROR_UNKNOWN, "Capture failed: " + e, e));
                return;
            }
            try {
                executor.execute(() -> callback.onImageSaved(new OutputFileResults(null)));
            } catch (RejectedExecutionException e) {
                // The caller's executor is shut down: nobody is left to tell.
            }
        });
    }

    private static int exifOrientation(int rotationDegrees) {
        switch (rotationDegrees) {
            case 90: return ExifInterface.ORIENTATION_ROTATE_90;
            case 180: return ExifInterface.ORIENTATION_ROTATE_180;
            case 270: return ExifInterface.ORIENTATION_ROTATE_270;
            default: return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static void fail(Executor executor, OnImageSavedCallback callback, ImageCaptureException error) {
        try {
            executor.execute(() -> callback.onError(error));
        } catch (RejectedExecutionException e) {
            // The caller's executor is shut down: nobody is left to tell.
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    /** Where takePicture writes: a file. */
    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            /**
             * Only a File target exists here, unlike CameraX, whose OutputFileOptions.Builder also
             * takes an OutputStream or a ContentResolver with a Uri and ContentValues.
             */
            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /** What onImageSaved gets; a file output has no Uri. */
    public static final class OutputFileResults {
        private final Uri savedUri;

        public OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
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

        /** Accepted; the device always captures at once. */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetRotation, resolutionSelector);
        }
    }
}
