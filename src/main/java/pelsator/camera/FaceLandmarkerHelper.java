/*
 * Wraps MediaPipe face landmark detection in two detectors built from one model file. The
 * live-stream detector reports its results asynchronously through onResults and onError. The image
 * detector returns its result directly to the caller. createLandmarkers has to run first; until
 * then, and after a failed creation or close, live frames are dropped and detectImage returns
 * null. Failures are passed to onError as strings instead of being thrown, and close releases both
 * detectors so they can be built again.
 */
package pelsator.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 人脸关键点检测器封装
 */
public final class FaceLandmarkerHelper {
    /**
     * Used only to load the model asset when the detectors are created.
     */
    @NotNull
    public final Context context;
    /**
     * Receives each live-stream result together with the timestamp it carries; only onLiveResult
     * calls it.
     */
    @NotNull
    public final Function2<FaceLandmarkerResult, Long, Unit> onResults;
    /**
     * Gets messages from model creation, from both detect paths and from the live detector's error
     * listener.
     */
    @NotNull
    public final Function1<String, Unit> onError;
    /**
     * Null before createLandmarkers, after close, or when creation failed; detectLiveFrame then
     * skips the frame without reporting anything.
     */
    @Nullable
    public FaceLandmarker liveStreamLandmarker;
    /**
     * Built from the same options as the live detector but in IMAGE mode; when it is null,
     * detectImage returns null.
     */
    @Nullable
    public FaceLandmarker imageLandmarker;
    /**
     * Holds the timestamp of the most recently submitted live frame. The live result callback
     * reports the result's own timestamp instead.
     */
    public long lastTimestamp;

    /**
     * The wildcard-typed callbacks are stored under the exact field types through unchecked casts,
     * because generics are erased at runtime.
     */
    public FaceLandmarkerHelper(
            @NotNull Context context,
            @NotNull Function2<? super FaceLandmarkerResult, ? super Long, Unit> onResults,
            @NotNull Function1<? super String, Unit> onError) {
        this.context = context;
        this.onResults = (Function2<FaceLandmarkerResult, Long, Unit>) onResults;
        this.onError = (Function1<String, Unit>) onError;
    }

    /**
     * 初始化人脸检测模型
     */
    public final void createLandmarkers(@NotNull String modelAssetPath) {
        // Any failure, such as a missing model asset, goes to onError. If the live detector was
        // built and the image one then failed, liveStreamLandmarker is set while imageLandmarker
        // keeps its previous value.
        try {
            // One BaseOptions is shared by both detectors, so they always load the same model.
            BaseOptions baseOptions = BaseOptions.builder()
                    .setModelAssetPath(modelAssetPath)
                    .build();

            // At most one face is tracked, with every confidence threshold at 0.5, and
            // transformation matrices are included in the output. LIVE_STREAM mode needs a result
            // listener because detectAsync returns nothing.
            FaceLandmarker.FaceLandmarkerOptions liveOptions = FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(baseOptions)
                    .setRunningMode(RunningMode.LIVE_STREAM)
                    .setNumFaces(1)
                    .setMinFaceDetectionConfidence(0.5f)
                    .setMinFacePresenceConfidence(0.5f)
                    .setMinTrackingConfidence(0.5f)
                    .setOutputFacialTransformationMatrixes(true)
                    .setResultListener((result, input) -> onLiveResult(result, input))
                    .setErrorListener(err -> onLiveError(err))
                    .build();

            liveStreamLandmarker = FaceLandmarker.createFromOptions(context, liveOptions);

            // In IMAGE mode each call is detected on its own and detect returns the result, so no
            // listener or tracking threshold is set.
            FaceLandmarker.FaceLandmarkerOptions imageOptions = FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(baseOptions)
                    .setRunningMode(RunningMode.IMAGE)
                    .setNumFaces(1)
                    .setMinFaceDetectionConfidence(0.5f)
                    .setMinFacePresenceConfidence(0.5f)
                    .setOutputFacialTransformationMatrixes(true)
                    .build();

            imageLandmarker = FaceLandmarker.createFromOptions(context, imageOptions);
        } catch (Exception e) {
            // If the exception has no message, string concatenation appends "null".
            onError.invoke("\u521d\u59cb\u5316\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * The timestamp passed on is read from the result: the one its frame was submitted with.
     */
    private final void onLiveResult(FaceLandmarkerResult result, MPImage input) {
        this.onResults.invoke(result, result.timestampMs());
    }

    private final void onLiveError(RuntimeException err) {
        // A null message is replaced so that onError always receives a non-null string.
        String msg = err.getMessage();
        this.onError.invoke(msg == null ? "Unknown error" : msg);
    }

    /**
     * 检测实时帧（相机流）
     */
    public final void detectLiveFrame(@NotNull Bitmap bitmap, long timestampMs, int rotationDegrees) {
        try {
            // Recorded before anything else, so it is updated even when no detector exists or
            // detection throws.
            lastTimestamp = timestampMs;
            // The bitmap is wrapped as it is; rotation goes to MediaPipe as a processing option,
            // so no copy is made, unlike in detectImage.
            MPImage mpImage = new BitmapImageBuilder(bitmap).build();

            // A zero rotation uses the overload without options. A value the library rejects
            // throws and reaches onError through the catch.
            if (rotationDegrees != 0) {
                ImageProcessingOptions options = ImageProcessingOptions.builder()
                        .setRotationDegrees(rotationDegrees)
                        .build();
                // The field is read once into a local, so the null check and the call use the same
                // instance.
                FaceLandmarker landmarker = liveStreamLandmarker;
                if (landmarker != null) {
                    // Live-stream mode rejects timestamps that do not increase from call to call,
                    // and that exception is reported through onError. The landmarks arrive later
                    // in onLiveResult.
                    landmarker.detectAsync(mpImage, options, timestampMs);
                }
            } else {
                FaceLandmarker landmarker = liveStreamLandmarker;
                if (landmarker != null) {
                    landmarker.detectAsync(mpImage, timestampMs);
                }
            }
        } catch (Exception e) {
            onError.invoke("\u68c0\u6d4b\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 检测静态图片
     */
    @Nullable
    public final FaceLandmarkerResult detectImage(@NotNull Bitmap bitmap, int rotationDegrees) {
        try {
            // Rotation here copies the bitmap. For example, 90 degrees on a 640x480 bitmap gives a
            // 480x640 copy.
            Bitmap rotated = rotationDegrees != 0 ? rotateBitmap(bitmap, rotationDegrees) : bitmap;
            MPImage mpImage = new BitmapImageBuilder(rotated).build();
            FaceLandmarker landmarker = imageLandmarker;
            // Returns null when there is no detector, without calling onError, so the caller sees
            // the same null as after a reported failure.
            FaceLandmarkerResult result = landmarker != null ? landmarker.detect(mpImage) : null;

            // Only the copy made here is recycled; the caller's bitmap is left for the caller to
            // manage.
            if (rotationDegrees != 0) {
                rotated.recycle();
            }
            return result;
        } catch (Exception e) {
            onError.invoke("\u68c0\u6d4b\u5931\u8d25: " + e.getMessage());
            return null;
        }
    }

    /**
     * Rotates about the origin, and createBitmap shifts the result back to start at (0,0), so 90
     * or 270 degrees swaps width and height. The true flag enables filtering.
     */
    public final Bitmap rotateBitmap(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * 关闭并释放模型资源
     */
    public final void close() {
        // Each detector is closed and its field set to null, so a second close does nothing, later
        // detect calls do nothing, and createLandmarkers can build new detectors.
        FaceLandmarker live = liveStreamLandmarker;
        if (live != null) {
            live.close();
        }
        liveStreamLandmarker = null;
        FaceLandmarker image = imageLandmarker;
        if (image != null) {
            image.close();
        }
        imageLandmarker = null;
    }

}
