// Stand-in for CameraX's Camera, and the plain camera device behind it: one lens (back or front,
// sensor orientation 90) that sees the image file named by the system property camera.scene (a
// grey frame without one) and feeds the use cases bound to it about every 100 ms.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Camera {
    private static final String TAG = "CameraDevice";
    private static final long FRAME_INTERVAL_MS = 100;

    /** One daemon thread renders, delivers and captures for both lenses. */
    static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "camera-device");
        thread.setDaemon(true);
        return thread;
    });

    /** The last few rendered frames, by scene file, size and rotation. */
    private static final Map<String, Frame> FRAMES = new LinkedHashMap<String, Frame>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Frame> eldest) {
            return size() > 4;
        }
    };

    private final CameraInfo cameraInfo;
    private final List<UseCase> useCases = new ArrayList<>();
    private ScheduledFuture<?> ticks;

    /** One device per lens; ProcessCameraProvider makes them. */
    public Camera(int lensFacing) {
        this.cameraInfo = new CameraInfo(lensFacing);
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /** Starts feeding the use case (ProcessCameraProvider, main thread). */
    public void attach(UseCase useCase) {
        synchronized (this) {
            if (useCases.contains(useCase)) {
                return;
            }
            useCases.add(useCase);
            useCase.camera = this;
            if (ticks == null) {
                ticks = SCHEDULER.scheduleAtFixedRate(this::tick, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS,
                        TimeUnit.MILLISECONDS);
            }
        }
        useCase.onBound();
    }

    /** Stops feeding the use case (ProcessCameraProvider, any thread). */
    public void detach(UseCase useCase) {
        synchronized (this) {
            if (!useCases.remove(useCase)) {
                return;
            }
            useCase.camera = null;
            if (useCases.isEmpty() && ticks != null) {
                ticks.cancel(false);
                ticks = null;
            }
        }
        useCase.onUnbound();
    }

    private void tick() {
        List<UseCase> current;
        synchronized (this) {
            current = new ArrayList<>(useCases);
        }
        for (UseCase useCase : current) {
            try {
                useCase.onFrameTick(this);
            } catch (RuntimeException e) {
                // A failing frame must not end the schedule.
                Log.w(TAG, "Frame for " + useCase + " failed", e);
            }
        }
    }

    /** The scene as the sensor holds it, at the use case's buffer size and rotation. */
    Frame frameFor(UseCase useCase) {
        Size size = useCase.bufferSize();
        return render(size.getWidth(), size.getHeight(), cameraInfo.getSensorRotationDegrees(useCase.targetRotation));
    }

    private static synchronized Frame render(int width, int height, int rotationDegrees) {
        String scene = System.getProperty("camera.scene");
        String key = scene + "@" + (scene == null ? 0 : new File(scene).lastModified())
                + " " + width + "x" + height + " " + rotationDegrees;
        Frame frame = FRAMES.get(key);
        if (frame == null) {
            frame = new Frame(draw(scene, width, height, rotationDegrees), rotationDegrees);
            FRAMES.put(key, frame);
        }
        return frame;
    }

    /**
     * Scales the upright scene to fill the upright frame and turns it counter-clockwise by
     * rotationDegrees, so that turning the buffer clockwise by rotationDegrees shows it upright.
     */
    private static Bitmap draw(String scene, int width, int height, int rotationDegrees) {
        Bitmap buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buffer);
        canvas.drawColor(Color.GRAY);
        Bitmap picture = scene == null ? null : decode(scene);
        if (picture != null) {
            boolean turned = rotationDegrees == 90 || rotationDegrees == 270;
            int uprightWidth = turned ? height : width;
            int uprightHeight = turned ? width : height;
            float scale = Math.max((float) uprightWidth / picture.getWidth(),
                    (float) uprightHeight / picture.getHeight());
            Matrix matrix = new Matrix();
            matrix.postTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
            matrix.postScale(scale, scale);
            matrix.postRotate(-rotationDegrees);
            matrix.postTranslate(width / 2f, height / 2f);
            canvas.drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            picture.recycle();
        }
        return buffer;
    }

    /** The scene file's picture, or null (logged) when it cannot be read or decoded. */
    private static Bitmap decode(String scene) {
        try {
            // From its bytes: BitmapFactory.decodeFile needs java.io opened to it on Java 17.
            byte[] bytes = Files.readAllBytes(Paths.get(scene));
            Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (picture != null) {
                return picture;
            }
        } catch (IOException e) {
            // Logged below.
        }
        Log.w(TAG, "Cannot decode camera.scene " + scene + "; showing grey");
        return null;
    }

    /** A rendered frame; shared, so nobody may change its pixels. */
    static final class Frame {
        final Bitmap bitmap;
        final int rotationDegrees;
        private byte[] rgba;

        Frame(Bitmap bitmap, int rotationDegrees) {
            this.bitmap = bitmap;
            this.rotationDegrees = rotationDegrees;
        }

        /** The pixels as RGBA_8888 bytes, row after row. */
        synchronized byte[] rgba() {
            if (rgba == null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                rgba = new byte[pixels.length * 4];
                for (int i = 0; i < pixels.length; i++) {
                    int argb = pixels[i];
                    rgba[i * 4] = (byte) (argb >> 16);
                    rgba[i * 4 + 1] = (byte) (argb >> 8);
                    rgba[i * 4 + 2] = (byte) argb;
                    rgba[i * 4 + 3] = (byte) (argb >>> 24);
                }
            }
            return rgba;
        }
    }
}
