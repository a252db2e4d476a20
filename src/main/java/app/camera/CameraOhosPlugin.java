/*
 * Connects Dart to a native camera and face-landmark pipeline through one method channel and one
 * event channel, both registered in onAttachedToEngine. initialize creates a preview texture and a
 * CameraManager, and it answers with the texture id and preview size only once the camera reports
 * that it is ready. Per-frame detection results are posted to whichever EventSink onListen stored
 * last. detectImage loads a photo with its EXIF rotation applied and runs a lazily created
 * FaceLandmarkerHelper synchronously, returning landmarks and pose angles as nested maps. Camera
 * callbacks are moved onto the main looper before any reply or event reaches Dart.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import androidx.camera.core.CameraSelector;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.TuplesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import androidx.exifinterface.media.ExifInterface;

import kotlin.ranges.RangesKt;

/**
 * CameraOhosPlugin —— Flutter Android 端的相机插件桥梁。
 *
 * ==========================================================================
 * 职责
 * ==========================================================================
 *   1. 把 MethodChannel / EventChannel 接到 Dart 层。
 *   2. 管理相机生命周期：initialize → 创建 CameraManager、SurfaceTexture。
 *   3. 把预览纹理通过 TextureRegistry 暴露给 Dart。
 *   4. 把检测结果通过 EventChannel 回传给 Dart。
 *   5. 处理 takePicture 拍照 + detectImage 静态人脸检测。
 *
 * 相机回调不一定在主线程，回传 Dart 前经 Handler(Looper.getMainLooper()) 转发到主线程。
 */
public final class CameraOhosPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

    /** Method Channel：接收 Dart 发起的 initialize / takePicture / detectImage / dispose / getCapabilities。 */
    public MethodChannel methodChannel;

    /** Event Channel：把检测结果向 Dart 连续推送。 */
    public EventChannel eventChannel;

    /** Application Context，由 Flutter Binding 注入。 */
    @Nullable
    public Context appContext;

    /** 当前 Activity；initialize 时要求它是 LifecycleOwner。 */
    @Nullable
    public Activity activity;

    /** 相机管理器，负责启动、拍照与释放。 */
    @Nullable
    public CameraManager cameraManager;

    /** Surface Texture Entry，通过 createSurfaceTexture 拿到 textureId 返回给 Dart。 */
    @Nullable
    public TextureRegistry.SurfaceTextureEntry textureEntry;

    /** EventChannel 的 EventSink，Dart 端订阅后由 onListen 赋值。 */
    @Nullable
    public EventChannel.EventSink eventSink;

    /** 静态图片检测辅助，首次 detectImage 时惰性创建。 */
    @Nullable
    public FaceLandmarkerHelper faceHelper;

    /** 主线程 Handler：把回调转发到主线程。 */
    @NotNull
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /** FlutterPluginBinding：初始化 channel 时需要 binaryMessenger 与 textureRegistry。 */
    @Nullable
    public FlutterPlugin.FlutterPluginBinding pluginBinding;

    /** 带 EXIF 旋转修正的图片读取。 */
    private final Bitmap loadBitmapWithExif(Context context, String path) {
        // Decodes the file, then reads its EXIF orientation tag. It rotates only for the three
        // pure rotation values; every other tag, including the mirrored ones, returns the decoded
        // bitmap unchanged. A null from decodeFile, for example for a missing or undecodable file,
        // returns null without reading EXIF. On any exception the file is decoded again without
        // rotation, so an image still comes back when the EXIF read fails.
        try {
            Bitmap source = BitmapFactory.decodeFile(path);
            if (source == null) return null;

            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
            }
            if (rotation == 0) return source;

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // With filtering on, the rotation swaps width and height for 90 or 270 degrees. For
            // example, a 4000x3000 source becomes 3000x4000.
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            Intrinsics.checkNotNullExpressionValue(rotated, "createBitmap(...)");
            // 旋转后得到新图时回收原图。
            if (rotated != source) source.recycle();
            return rotated;
        } catch (Exception e) {
            android.util.Log.e("OhosCamera", "Failed to load bitmap with exif: " + e.getMessage());
            return BitmapFactory.decodeFile(path);
        }
    }

    /**
     * detectImage —— 静态图片人脸检测入口。
     *
     * 使用 IMAGE 模式的 faceHelper 同步检测，不会触发 EventChannel 回调。
     */
    private final void handleDetectImage(MethodCall call, MethodChannel.Result result) {
        // The path is checked first and the context second, and each failure gets its own error
        // code before any decoding starts. A missing path argument reads as null here.
        String path = call.argument("path");
        if (path == null) {
            result.error("INVALID_ARGUMENT", "image path is required", null);
            return;
        }

        Context context = this.appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Context is null", null);
            return;
        }

        try {
            Bitmap bitmap = loadBitmapWithExif(context, path);
            
            if (bitmap == null) {
                result.error("LOAD_FAILED", "Failed to load image: " + path, null);
                return;
            }

            FaceLandmarkerHelper helper = this.faceHelper;
            // The helper's live-stream result callback discards its input, because only
            // detectImage is called on this helper. Its error callback only logs.
            if (helper == null) {
                // 第一次调用才创建，之后复用。
                helper = new FaceLandmarkerHelper(
                    context,
                    (r, t) -> Unit.INSTANCE,
                    (error) -> {
                        android.util.Log.e("OhosCamera", "Static detector error: " + error);
                        return Unit.INSTANCE;
                    }
                );
                this.faceHelper = helper;
                // initialize reports failure only through the logging error callback. If the model
                // fails to load, imageLandmarker stays null, detectImage returns null, and the
                // reply below is success(null). The helper is stored before initialize runs, so
                // later calls reuse it without initializing again.
                helper.initialize("face_landmarker.task");
            }

            FaceLandmarkerResult faceResult = helper.detectImage(bitmap, 0);
            // Width and height are read before recycle, because the bitmap must not be touched
            // after it is recycled. They are the post-EXIF dimensions, which are the ones the
            // image was detected at.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            bitmap.recycle();

            if (faceResult == null) {
                // 检测失败时返回 null。
                result.success(null);
                return;
            }

            // faceCount is the number of landmark lists, which is at most 1 because the image
            // landmarker is built with setNumFaces(1). timestampMs is the wall-clock time of the
            // reply, not the time the photo was taken.
            Map<String, Object> map = MapsKt.mutableMapOf(
                TuplesKt.to("faceCount", faceResult.faceLandmarks().size()),
                TuplesKt.to("timestampMs", System.currentTimeMillis()),
                TuplesKt.to("imageWidth", width),
                TuplesKt.to("imageHeight", height)
            );

            // 把所有关键点按人脸嵌套序列化。
            List<List<Map<String, Float>>> landmarks = new ArrayList<>();
            // Each face becomes a list of {x, y, z} maps in the model's landmark order, so index i
            // on the Dart side matches landmark i. MediaPipe normalizes x and y to the image width
            // and height.
            for (List<com.google.mediapipe.tasks.components.containers.NormalizedLandmark> faceLandmarks : faceResult.faceLandmarks()) {
                List<Map<String, Float>> faceList = new ArrayList<>();
                for (com.google.mediapipe.tasks.components.containers.NormalizedLandmark lm : faceLandmarks) {
                    faceList.add(MapsKt.mapOf(
                        TuplesKt.to("x", lm.x()),
                        TuplesKt.to("y", lm.y()),
                        TuplesKt.to("z", lm.z())
                    ));
                }
                landmarks.add(faceList);
            }
            map.put("landmarks", landmarks);

            // 由面部变换矩阵换算姿态角（度），矩阵中有非有限值时不附带。
            if (faceResult.facialTransformationMatrixes().isPresent()
                && !faceResult.facialTransformationMatrixes().get().isEmpty()) {
                // Only the first face's matrix is used. It is read as a flat 16-float array, and
                // indices 0, 1, 2, 6 and 10 are the five entries the angle formulas need.
                float[] matrix = faceResult.facialTransformationMatrixes().get().get(0);
                double m00 = matrix[0];
                double m01 = matrix[1];
                double m02 = matrix[2];
                double m12 = matrix[6];
                double m22 = matrix[10];

                boolean valid = true;
                // If any one of the five entries is NaN or infinite, all three angles are dropped,
                // so Dart never receives partial values.
                for (double v : CollectionsKt.listOf(m00, m01, m02, m12, m22)) {
                    if (Double.isInfinite(v) || Double.isNaN(v)) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    // With the identity matrix, m02 = 0 and m00 = m22 = 1, so pitch = asin(0) = 0,
                    // yaw = atan2(0, 1) = 0 and roll = atan2(0, 1) = 0. If m00 = 0 and m01 = 1,
                    // yaw = atan2(1, 0) = 90. coerceIn keeps the asin argument inside [-1, 1], so
                    // a value like 1.0000001 gives 90 instead of NaN.
                    double pitch = Math.asin(RangesKt.coerceIn(-m02, -1.0, 1.0)) * 180.0 / Math.PI;
                    double yaw = Math.atan2(m01, m00) * 180.0 / Math.PI;
                    double roll = Math.atan2(m12, m22) * 180.0 / Math.PI;
                    // When this check fails, the map is sent without yaw, pitch and roll keys, so
                    // the Dart side must treat all three as optional.
                    if (!Double.isInfinite(pitch) && !Double.isNaN(pitch) &&
                        !Double.isInfinite(yaw) && !Double.isNaN(yaw) &&
                        !Double.isInfinite(roll) && !Double.isNaN(roll)) {
                        map.put("yaw", yaw);
                        map.put("pitch", pitch);
                        map.put("roll", roll);
                    }
                }
            }

            result.success(map);
        } catch (Exception e) {
            // Any exception, from loading through serialization, replies DETECTION_FAILED. The
            // message may be null.
            result.error("DETECTION_FAILED", e.getMessage(), null);
        }
    }

    /** 释放所有资源 —— dispose 时调用。 */
    private final void handleDispose(MethodChannel.Result result) {
        CameraManager manager = this.cameraManager;
        // Each resource is released and its field cleared, so dispose can run twice and a later
        // initialize starts fresh. faceHelper is recreated on the next detectImage, and eventSink
        // is kept.
        // A photo still being taken is finished and answered; the manager then releases itself.
        if (manager != null) manager.stopOrDefer();
        this.cameraManager = null;

        TextureRegistry.SurfaceTextureEntry entry = this.textureEntry;
        if (entry != null) entry.release();
        this.textureEntry = null;

        FaceLandmarkerHelper helper = this.faceHelper;
        if (helper != null) helper.close();
        this.faceHelper = null;

        // Replies success even when nothing was initialized or dispose already ran.
        result.success(null);
    }

    /** 声明当前设备支持哪些能力（给 Dart 端做流程开关用）。 */
    private final void handleGetCapabilities(MethodChannel.Result result) {
        // The answer is fixed: all three flags are true regardless of device or state. They do not
        // reflect whether initialize has succeeded.
        Map<String, Object> capabilities = MapsKt.mapOf(
            TuplesKt.to("supportsImageDetection", true),
            TuplesKt.to("supportsRealtimeDetection", true),
            TuplesKt.to("supportsTakePicture", true)
        );
        result.success(capabilities);
    }

    /**
     * initialize —— 初始化相机。
     *
     * 流程：
     *   1. 从参数里取 direction、resolution 与 modelPath。
     *   2. 创建 SurfaceTexture。
     *   3. 创建 CameraManager 并 start。
     *   4. 相机就绪后通过 result.success 返回 textureId 与预览尺寸。
     */
    private final void handleInitialize(MethodCall call, MethodChannel.Result result) {
        // A missing direction defaults to 0, which selects the front lens below. A missing
        // resolution defaults to 2 and is passed to CameraManager unchanged.
        Integer direction = call.argument("direction");
        int dir = direction != null ? direction : 0;

        Integer resolution = call.argument("resolution");
        int res = resolution != null ? resolution : 2;

        String modelPath = call.argument("modelPath");
        // The default is the same asset name that detectImage loads, so both paths use one model
        // unless Dart passes another.
        if (modelPath == null) modelPath = "face_landmarker.task";

        Activity activity = this.activity;
        // Requires the activity to be a LifecycleOwner, otherwise the reply is NO_LIFECYCLE. Between
        // onDetachedFromActivityForConfigChanges and reattachment, activity is null, so the check
        // fails then as well.
        LifecycleOwner lifecycleOwner = activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
        if (lifecycleOwner == null) {
            result.error("NO_LIFECYCLE", "Activity is not a LifecycleOwner", null);
            return;
        }


        Context context = this.appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Context is null", null);
            return;
        }


        FlutterPlugin.FlutterPluginBinding pluginBinding = this.pluginBinding;
        if (pluginBinding == null) {
            result.error("NO_BINDING", "Flutter plugin binding is null", null);
            return;
        }

        // All argument and state checks come before this point, so an early error reply leaves no
        // texture or camera allocated.
        // A second initialize first releases the camera and texture it replaces, as dispose does.
        if (this.cameraManager != null) this.cameraManager.stopOrDefer();
        if (this.textureEntry != null) this.textureEntry.release();
        // Each initialize makes a fresh texture entry, and the ready callback below reports that
        // entry's id.
        TextureRegistry.SurfaceTextureEntry surfaceEntry = pluginBinding.getTextureRegistry().createSurfaceTexture();
        this.textureEntry = surfaceEntry;

        SurfaceTexture surfaceTexture = surfaceEntry.surfaceTexture();
        Intrinsics.checkNotNullExpressionValue(surfaceTexture, "surfaceTexture(...)");
        // The manager is given the application context and the activity as its lifecycle owner.
        CameraManager manager = new CameraManager(context, lifecycleOwner);
        this.cameraManager = manager;

        // A non-zero direction picks the back lens and 0 picks the front. For example, direction 1
        // gives LENS_FACING_BACK, and a missing direction gives LENS_FACING_FRONT.
        manager.start(
            dir != 0 ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT,
            res,
            surfaceTexture,
            modelPath,
            (resultData) -> {
                // eventSink is read when the posted task runs on the main thread. A result that
                // arrives while no Dart listener is subscribed is therefore dropped.
                mainHandler.post(() -> {
                    EventChannel.EventSink sink = eventSink;
                    if (sink != null) sink.success(resultData);
                });
                return Unit.INSTANCE;
            },
            (previewWidth, previewHeight) -> {
                // The entry made by this call, even if dispose or another initialize replaced the field.
                long textureId = surfaceEntry.id();
                android.util.Log.d("OhosCamera", "✅ 相机就绪, textureId=" + textureId + ", preview=" + previewWidth + "x" + previewHeight);

                // The Dart reply to initialize is sent from this callback, not when
                // handleInitialize returns. The Dart future stays pending until the camera is
                // ready or the failure callback fires.
                mainHandler.post(() -> {
                    result.success(MapsKt.mapOf(
                        TuplesKt.to("textureId", textureId),
                            TuplesKt.to("previewWidth", previewWidth),
                            TuplesKt.to("previewHeight", previewHeight)
                        ));
                    });
                return Unit.INSTANCE;
            },
            (message) -> {
                // On a bind failure, the texture entry and manager created above stay in their
                // fields until dispose or the next initialize releases them.
                mainHandler.post(() -> result.error("CAMERA_BIND_FAILED", message, null));
                return Unit.INSTANCE;
            });
    }

    /**
     * stopDetectionStream —— 停止检测，不销毁 SurfaceTexture。
     */
    private final void handleStopDetectionStream(MethodChannel.Result result) {
        // Unbinds the camera but keeps both the manager and the texture entry, so dispose or a
        // later initialize still releases them. With no manager, it still replies success.
        CameraManager manager = this.cameraManager;
        if (manager != null) manager.unbindCamera();
        result.success(null);
    }

    /** takePicture 回调：成功 → 把文件路径返回 Dart；失败 → 以 CAPTURE_FAILED 报错。 */
    private final void handleTakePicture(MethodChannel.Result result) {
        // Calling before initialize, or after dispose has cleared the manager, replies
        // CAPTURE_FAILED at once without reaching the camera.
        CameraManager manager = this.cameraManager;
        if (manager == null) {
            result.error("CAPTURE_FAILED", "Camera manager is null", null);
            return;
        }
        // 回调结果转回主线程再交给 Dart。
        manager.takePicture(
                (path) -> {
                    mainHandler.post(() -> result.success(path));
                    return Unit.INSTANCE;
                },
                (message) -> {
                    mainHandler.post(() -> result.error("CAPTURE_FAILED", message, null));
                    return Unit.INSTANCE;
                }
        );
    }

    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
        // initialize checks this activity for LifecycleOwner. The detach and config-change
        // callbacks below clear and restore the field.
        this.activity = binding.getActivity();
    }

    @Override
    public void onAttachedToEngine(@NotNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The binding is kept for its texture registry, which initialize needs. The application
        // context is used by initialize and detectImage.
        this.pluginBinding = flutterPluginBinding;
        this.appContext = flutterPluginBinding.getApplicationContext();

        MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pelsator_camera_ohos/method");
        // This one instance handles both method calls and stream subscriptions, so both channels
        // share the same state.
        channel.setMethodCallHandler(this);
        this.methodChannel = channel;

        EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "pelsator_camera_ohos/detection_stream");
        eventChannel.setStreamHandler(this);
        this.eventChannel = eventChannel;
    }

    @Override
    public void onCancel(@Nullable Object obj) {
        // With the sink cleared, detection tasks already posted and any later results drop
        // silently.
        this.eventSink = null;
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onDetachedFromEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
        // Unhooks both channels first so no new call arrives during teardown. It then releases the
        // camera, texture and helper as dispose does, but through release rather than stopOrDefer,
        // and it also drops the binding.
        MethodChannel methodChannel = this.methodChannel;
        if (methodChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("methodChannel");
            methodChannel = null;
        }
        methodChannel.setMethodCallHandler(null);
        EventChannel eventChannel = this.eventChannel;
        if (eventChannel == null) {
        Intrinsics.throwUninitializedPropertyAccessException("eventChannel");
            eventChannel = null;
        }
        eventChannel.setStreamHandler(null);
        CameraManager manager = this.cameraManager;
        if (manager != null) manager.release();
        this.cameraManager = null;
        TextureRegistry.SurfaceTextureEntry entry = this.textureEntry;
        if (entry != null) entry.release();
        this.textureEntry = null;
        FaceLandmarkerHelper helper = this.faceHelper;
        if (helper != null) helper.close();
        this.faceHelper = null;
        this.pluginBinding = null;
    }

    @Override
    public void onListen(@Nullable Object obj, @Nullable EventChannel.EventSink eventSink) {
        // A new subscription replaces any earlier sink. dispose does not clear it, so events
        // resume after a later initialize.
        this.eventSink = eventSink;
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        // Dart → native 方法路由 —— 目前支持 6 个。
        String method = call.method;
        // A null method name gets the same notImplemented reply as an unknown one.
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "getCapabilities" -> handleGetCapabilities(result);
            case "initialize" -> handleInitialize(call, result);
            case "detectImage" -> handleDetectImage(call, result);
            case "takePicture" -> handleTakePicture(result);
            case "stopDetectionStream" -> handleStopDetectionStream(result);
            case "dispose" -> handleDispose(result);
            default -> result.notImplemented();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }
}
