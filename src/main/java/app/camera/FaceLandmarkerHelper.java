/*
 * Wraps two MediaPipe face landmarkers built from one model. The live-stream one is fed frame by
 * frame through detectAsync, and its results and errors arrive later through the listeners given
 * to the constructor. The image one is called synchronously by detectImage. initialize must run
 * first, because both detect methods do nothing or return null while their landmarker field is
 * null. Exceptions from initialize, detectAsync and detectImage are caught and passed as messages
 * to errorListener, while close releases both landmarkers and clears the fields.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.BaseVisionTaskApi;
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * 人脸关键点检测工具类。
 *
 * 把 MediaPipe Face Landmarker 封装起来，提供两种运行模式：
 *
 *   1. 实时流模式 (liveStreamLandmarker)
 *      - 异步回调方式返回结果。
 *      - 支持输出面部变换矩阵（用于算 yaw/pitch/roll）。
 *
 *   2. 静态图片模式 (imageLandmarker)
 *      - 同步返回结果。
 *
 * 这两个 landmarker 使用同一个模型文件。
 */
public final class FaceLandmarkerHelper {

    /** Context，创建 Landmarker 时需要。 */
    @NotNull
    public final Context context;

    /** 检测结果回调，每帧识别完成后按 (result, timestampMs) 透传。 */
    @NotNull
    public final Function2<FaceLandmarkerResult, Long, Unit> resultListener;

    /** 检测错误回调（如初始化失败、检测异常等）。 */
    @NotNull
    public final Function1<String, Unit> errorListener;

    /** 实时流模式的检测器：异步回调，每帧推入。 */
    @Nullable
    public FaceLandmarker liveStreamLandmarker;

    /**
     * 静态图片检测器：用于同步单图检测，
     * 同样打开 outputFacialTransformationMatrixes 以便复算姿态角。
     */
    @Nullable
    public FaceLandmarker imageLandmarker;

    /** 最近一次 detectAsync 传入的时间戳。 */
    public long timestamp;

    /**
     * 实时回调：错误。
     * MediaPipe 内部异常会通过 ErrorListener 进来，再转发给 errorListener。
     */
    public static final void onLiveStreamError(FaceLandmarkerHelper helper, RuntimeException error) {
        // A RuntimeException with a null message is reported as "Unknown error".
        String message = error.getMessage();
        helper.errorListener.invoke(message != null ? message : "Unknown error");
    }

    /**
     * Stores the callbacks without running them; the casts only narrow the wildcard generic types.
     * No landmarker exists until initialize is called.
     */
    public FaceLandmarkerHelper(@NotNull Context context, @NotNull Function2<? super FaceLandmarkerResult, ? super Long, Unit> onResults, @NotNull Function1<? super String, Unit> onError) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onResults, "onResults");
        Intrinsics.checkNotNullParameter(onError, "onError");
        this.context = context;
        this.resultListener = (Function2<FaceLandmarkerResult, Long, Unit>) onResults;
        this.errorListener = (Function1<String, Unit>) onError;
    }

    /**
     * 异步检测一帧 —— 走 liveStreamLandmarker 的异步路径，结果从 resultListener 回来。
     *
     * 参数：
     *   bitmap       —— 帧
     *   timestampMs  —— 该帧的时间戳
     *   rotationDegrees —— 不为 0 时通过 ImageProcessingOptions 告知帧的旋转角度
     */
    public final void detectAsync(@NotNull Bitmap bitmap, long timestampMs, int rotationDegrees) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        try {
            // When frames arrive back to back, this holds the latest frame's time. Each result
            // carries the time of its own frame.
            this.timestamp = timestampMs;
            MPImage image = new BitmapImageBuilder(bitmap).build();
            // A rotation of 0 uses the overload without ImageProcessingOptions. Any other value,
            // such as 90, is passed to MediaPipe as metadata, and the bitmap itself is left
            // unrotated.
            if (rotationDegrees != 0) {
                ImageProcessingOptions imageProcessingOptions = ImageProcessingOptions.builder().setRotationDegrees(rotationDegrees).build();
                FaceLandmarker landmarker = this.liveStreamLandmarker;
                if (landmarker != null) {
                    landmarker.detectAsync(image, imageProcessingOptions, timestampMs);
                }
            } else {
                FaceLandmarker landmarker = this.liveStreamLandmarker;
                if (landmarker != null) {
                    landmarker.detectAsync(image, timestampMs);
                }
            }
        } catch (Exception e) {
            // Synchronous failures land here, for example a timestamp that is not greater than the
            // previous one in live-stream mode. Errors MediaPipe raises later go through
            // onLiveStreamError.
            this.errorListener.invoke("检测失败: " + e.getMessage());
        }
    }

    /**
     * 实时回调：检测成功。
     * 把 MediaPipe 的结果连同其所属帧的时间戳一起透传给上层回调。
     */
    public static final void onLiveStreamResult(FaceLandmarkerHelper helper, FaceLandmarkerResult result, MPImage image) {
        // Reports the time that the result's frame was submitted with, which the result carries,
        // not the time of the most recent detectAsync call.
        helper.resultListener.invoke(result, result.timestampMs());
    }

    /**
     * 静态图片检测。
     * 同步阻塞返回 FaceLandmarkerResult，出错时返回 null。
     *
     * 参数 rotationDegrees 不为 0 时先把图片旋转该角度再检测；
     * CameraOhosPlugin 传入的图片已按 EXIF 旋转，所以传 0。
     */
    @Nullable
    public final FaceLandmarkerResult detectImage(@NotNull Bitmap bitmap, int rotationDegrees) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        try {
            // A non-zero rotation produces a new bitmap, which is recycled after detection and
            // leaves the caller's bitmap untouched. With rotation 0, the caller's bitmap is used
            // directly and still belongs to the caller.
            Bitmap source = rotationDegrees != 0 ? rotateBitmap(bitmap, rotationDegrees) : bitmap;
            MPImage image = new BitmapImageBuilder(source).build();
            FaceLandmarker landmarker = this.imageLandmarker;
            // A null imageLandmarker, for example before initialize or after a failed one, gives
            // null, the same as a detection error.
            FaceLandmarkerResult faceLandmarkerResult = landmarker != null ? landmarker.detect(image) : null;
            if (rotationDegrees != 0) {
                source.recycle();
            }
            return faceLandmarkerResult;
        } catch (Exception e) {
            this.errorListener.invoke("检测失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 初始化 Landmarker 实例。
     *
     * 用同一个模型分别创建 liveStreamLandmarker 和 imageLandmarker。
     */
    public final void initialize(@NotNull String modelAssetPath) {
        Intrinsics.checkNotNullParameter(modelAssetPath, "modelAssetPath");
        try {
            // Both option sets share this BaseOptions, so the live and image landmarkers always
            // load the same model path.
            BaseOptions baseOptions = BaseOptions.builder().setModelAssetPath(modelAssetPath).build();
            // Live-stream mode tracks at most one face with all thresholds at 0.5. Results and
            // errors are routed into the static forwarders, which receive this helper explicitly.
            // The image options below leave the tracking threshold unset.
            FaceLandmarker.FaceLandmarkerOptions liveStreamOptions = FaceLandmarker.FaceLandmarkerOptions.builder().setBaseOptions(baseOptions).setRunningMode(RunningMode.LIVE_STREAM).setNumFaces(1).setMinFaceDetectionConfidence(0.5f).setMinFacePresenceConfidence(0.5f).setMinTrackingConfidence(0.5f).setOutputFacialTransformationMatrixes(true)
                    .setResultListener((faceLandmarkerResult, mpImage) -> onLiveStreamResult(this, faceLandmarkerResult, mpImage))
                    .setErrorListener(runtimeException -> onLiveStreamError(this, runtimeException))
                    .build();
            // The live landmarker is created first. If creating it throws, the image landmarker is
            // never attempted and that field keeps its previous value.
            this.liveStreamLandmarker = FaceLandmarker.createFromOptions(this.context, liveStreamOptions);
            FaceLandmarker.FaceLandmarkerOptions imageOptions = FaceLandmarker.FaceLandmarkerOptions.builder().setBaseOptions(baseOptions).setRunningMode(RunningMode.IMAGE).setNumFaces(1).setMinFaceDetectionConfidence(0.5f).setMinFacePresenceConfidence(0.5f).setOutputFacialTransformationMatrixes(true).build();
            this.imageLandmarker = FaceLandmarker.createFromOptions(this.context, imageOptions);
        } catch (Exception e) {
            // Failure is reported only through errorListener, and the method returns normally.
            this.errorListener.invoke("初始化失败: " + e.getMessage());
        }
    }

    /** 释放两个 Landmarker，在 dispose 时调用。 */
    public final void close() {
        // Each field is nulled after closing, so a second close is harmless. Later detect calls do
        // nothing or return null instead of using a closed landmarker, and a new initialize can
        // rebuild both.
        BaseVisionTaskApi live = this.liveStreamLandmarker;
        if (live != null) {
            live.close();
        }
        this.liveStreamLandmarker = null;
        BaseVisionTaskApi image = this.imageLandmarker;
        if (image != null) {
            image.close();
        }
        this.imageLandmarker = null;
    }

    /** Bitmap 旋转工具：通过 Matrix.postRotate 物理旋转。 */
    public final Bitmap rotateBitmap(Bitmap source, float degrees) {
        // Positive degrees rotate clockwise. At 90 or 270, a 640x480 bitmap becomes 480x640, and
        // the source is not recycled here, so detectImage recycles only the returned copy.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        return bitmap;
    }
}
