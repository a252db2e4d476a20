/*
 * Connects Flutter to a native camera and to face landmark detection. A method channel dispatches
 * camera setup, disposal, photo capture, detection toggling, still-image detection and a
 * capabilities query. An event channel streams frame data from the camera manager to Dart while a
 * listener is attached, and subscribing to or cancelling that stream also turns detection on or
 * off. initialize needs the engine binding, the application context and an activity that is a
 * LifecycleOwner, so it depends on the engine and activity attach callbacks having run. Replies
 * and events produced by camera callbacks are posted to the main looper, because Flutter channel
 * replies belong on the platform thread.
 */
package pelsator.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.camera.CameraManager;

import androidx.camera.core.CameraSelector;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LifecycleOwner;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pelsator 相机插件
 */
public final class PelsatorCameraPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

    /**
     * 主线程 Handler，用于切回主线程回调结果。
     */
    @NotNull
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Application context taken from the engine binding; it is used for the camera manager, image
     * decoding and the still-image detector.
     */
    @Nullable
    public Context context;

    /**
     * Set and cleared by the activity callbacks, so it is null during a configuration change, and
     * initialize then fails with NO_LIFECYCLE.
     */
    @Nullable
    public Activity activity;

    /**
     * Kept for its texture registry in initialize; it is null after engine detach, which makes
     * initialize fail with NO_BINDING.
     */
    @Nullable
    public FlutterPlugin.FlutterPluginBinding flutterBinding;

    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine dereferences it without a null check.
     */
    public MethodChannel methodChannel;

    public EventChannel eventChannel;

    /**
     * Replaced by initialize and released by dispose and engine detach. While it is null,
     * takePicture fails and the detection toggles do nothing.
     */
    @Nullable
    public CameraManager cameraController;

    /**
     * Texture the preview draws into; its id is what initialize returns to Flutter.
     */
    @Nullable
    public TextureRegistry.SurfaceTextureEntry textureEntry;

    /**
     * Still-image detector created lazily by detectImage; it has no connection to the camera's own
     * detection.
     */
    @Nullable
    public FaceLandmarkerHelper faceHelper;

    /**
     * Frames that arrive while this is null are dropped.
     */
    @Nullable
    public EventChannel.EventSink eventSink;

    /**
     * 插件被 Flutter 引擎附加时调用。
     */
    @Override
    public void onAttachedToEngine(@NotNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.flutterBinding = flutterPluginBinding;
        this.context = flutterPluginBinding.getApplicationContext();
        
        // 创建 MethodChannel
        this.methodChannel = new MethodChannel(
            flutterPluginBinding.getBinaryMessenger(),
            "pelsator_camera/method"
        );
        // The plugin handles both channels itself, so routing happens in onMethodCall and in
        // onListen/onCancel.
        this.methodChannel.setMethodCallHandler(this);
        
        // 创建 EventChannel
        this.eventChannel = new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            "pelsator_camera/detection_stream"
        );
        this.eventChannel.setStreamHandler(this);
    }

    /**
     * 插件从 Flutter 引擎分离时调用。
     */
    @Override
    public void onDetachedFromEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
        // 清理资源
        this.methodChannel.setMethodCallHandler(null);
        
        this.eventChannel.setStreamHandler(null);
        
        // Camera first, then the texture it draws into, then the still-image detector, each field
        // nulled, as dispose does.
        CameraManager controller = this.cameraController;
        if (controller != null) {
            controller.release();
        }
        this.cameraController = null;
        
        TextureRegistry.TextureEntry entry = this.textureEntry;
        if (entry != null) {
            entry.release();
        }
        this.textureEntry = null;
        
        FaceLandmarkerHelper helper = this.faceHelper;
        if (helper != null) {
            helper.close();
        }
        this.faceHelper = null;
        
        this.flutterBinding = null;
    }

    /**
     * Activity 附加到插件时调用（用于获取 LifecycleOwner）
     */
    @Override
    public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
        // The activity is needed only as the LifecycleOwner for initialize.
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    /**
     * Activity 从插件分离时调用
     */
    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    /**
     * 处理来自 Flutter 的方法调用。
     */
    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        // Names not listed here, and a null method, are answered with notImplemented.
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "initialize":
                    initialize(call, result);
                    break;
                case "dispose":
                    dispose(result);
                    break;
                case "takePicture":
                    takePicture(result);
                    break;
                case "startDetectionStream":
                    startDetectionStream(result);
                    break;
                case "stopDetectionStream":
                    stopDetectionStream(result);
                    break;
                case "detectImage":
                    detectImage(call, result);
                    break;
                case "getCapabilities":
                    getCapabilities(result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * 初始化相机
     */
    public final void initialize(MethodCall call, MethodChannel.Result result) {
        // Without arguments the defaults are direction 0, which selects the front lens; resolution
        // 2, passed to the camera manager unchanged; and the default model file name.
        Integer directionInt = call.argument("direction");
        int direction = directionInt != null ? directionInt.intValue() : 0;
        
        Integer resolutionInt = call.argument("resolution");
        int resolution = resolutionInt != null ? resolutionInt.intValue() : 2;
        
        String modelPath = call.argument("modelPath");
        if (modelPath == null) {
            modelPath = "face_landmarker.task";
        }
        
        // 获取 LifecycleOwner（需要 Activity 实现 LifecycleOwner）
        Activity activity = this.activity;
        // A null activity also fails this instanceof check and gives NO_LIFECYCLE.
        LifecycleOwner lifecycleOwner = activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
        if (lifecycleOwner == null) {
            result.error("NO_LIFECYCLE", "Activity is not a LifecycleOwner", null);
            return;
        }
        
        Context currentContext = this.context;
        if (currentContext == null) {
            result.error("NO_CONTEXT", "Context is null", null);
            return;
        }
        
        // The checks run in a fixed order and only the first missing dependency is reported.
        FlutterPlugin.FlutterPluginBinding binding = this.flutterBinding;
        if (binding == null) {
            result.error("NO_BINDING", "Flutter plugin binding is null", null);
            return;
        }
        
        // A second initialize first releases the controller and texture it replaces, as dispose does.
        if (this.cameraController != null) this.cameraController.stopOrDefer();
        // The old texture is released before a new one is created, so its id stops being valid.
        if (this.textureEntry != null) this.textureEntry.release();

        // 创建 SurfaceTextureEntry
        this.textureEntry = binding.getTextureRegistry().createSurfaceTexture();
        // The preview is rendered into this texture; Flutter shows it through the id returned
        // below.
        SurfaceTexture surfaceTexture = this.textureEntry.surfaceTexture();
        // Captured so that the ready callback reports the texture created by this call.
        TextureRegistry.SurfaceTextureEntry entry = this.textureEntry;
        
        // 创建相机控制器
        this.cameraController = new CameraManager(currentContext, lifecycleOwner);
        
        // 启动相机（方向只区分 0 与非 0）
        this.cameraController.start(
            direction != 0 ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT,
            resolution,
            surfaceTexture,
            modelPath,
            frameData -> {
                // Each frame is posted to the main thread. The sink is read when the runnable
                // runs, so a frame posted just before onCancel is dropped.
                this.mainHandler.post(() -> {
                    EventChannel.EventSink sink = this.eventSink;
                    if (sink != null) {
                        sink.success(frameData);
                    }
                });
                return Unit.INSTANCE;
            },
            (width, height) -> {
                // Example: a 1280x720 preview on texture 3 is answered with {textureId: 3,
                // previewWidth: 1280, previewHeight: 720}.
                int previewWidth = width;
                int previewHeight = height;
                // This call's entry, even if dispose or another initialize replaced the field.
                long textureId = entry.id();
                Log.d("PelsatorCamera", "✅ 相机就绪, textureId=" + textureId + ", preview=" + previewWidth + "x" + previewHeight);
                // The Flutter reply to initialize is only sent here or in the failure callback,
                // not when start returns.
                this.mainHandler.post(() -> {
                    result.success(MapsKt.mapOf(
                        TuplesKt.to("textureId", textureId),
                        TuplesKt.to("previewWidth", previewWidth),
                        TuplesKt.to("previewHeight", previewHeight)
                    ));
                });

                return Unit.INSTANCE;
            },
            message -> {
                // A camera bind failure becomes the CAMERA_BIND_FAILED error with the manager's
                // message.
                this.mainHandler.post(() -> result.error("CAMERA_BIND_FAILED", message, null));
                return Unit.INSTANCE;
            }
        );
    }

    /**
     * 释放资源
     */
    public final void dispose(MethodChannel.Result result) {
        // The camera is released before the texture it draws into. Each field is nulled, so a
        // second dispose does nothing.
        // A photo still being taken is finished first, and its camera released after it.
        CameraManager controller = this.cameraController;
        if (controller != null) {
            controller.stopOrDefer();
        }
        this.cameraController = null;
        
        TextureRegistry.TextureEntry entry = this.textureEntry;
        if (entry != null) {
            entry.release();
        }
        this.textureEntry = null;
        
        // Only detectImage creates the static detector; it is closed here and in engine detach.
        FaceLandmarkerHelper helper = this.faceHelper;
        if (helper != null) {
            helper.close();
        }
        this.faceHelper = null;
        
        // Always succeeds with null, even when nothing was initialized.
        result.success(null);
    }

    /**
     * 拍照
     */
    public final void takePicture(MethodChannel.Result result) {
        // Without initialize, or after dispose, the call fails at once with CAPTURE_FAILED.
        CameraManager controller = this.cameraController;
        if (controller == null) {
            result.error("CAPTURE_FAILED", "Camera manager is null", null);
            return;
        }
        
        // The success callback passes the manager's file path string back to Dart unchanged.
        controller.takePicture(
            path -> {
                this.mainHandler.post(() -> result.success(path));
                return Unit.INSTANCE;
            },
            message -> {
                this.mainHandler.post(() -> result.error("CAPTURE_FAILED", message, null));
                return Unit.INSTANCE;
            }
        );
    }

    /**
     * 开始检测流
     */
    public final void startDetectionStream(MethodChannel.Result result) {
        // Replies at once, so success does not mean detection is running. The controller is read
        // only when the runnable runs, so a dispose in between turns the call into a no-op.
        this.mainHandler.post(() -> {
            CameraManager controller = this.cameraController;
            if (controller != null) {
                controller.startDetection();
            }
        });
        result.success(null);
    }

    /**
     * 停止检测流
     */
    public final void stopDetectionStream(MethodChannel.Result result) {
        // Replies at once, like startDetectionStream; the stop itself runs later on the main
        // thread.
        this.mainHandler.post(() -> {
            CameraManager controller = this.cameraController;
            if (controller != null) {
                controller.stopDetection();
            }
        });
        result.success(null);
    }

    /**
     * 仅通过图像进行识别
     */
    public final void detectImage(MethodCall call, MethodChannel.Result result) {
        // Expects a file path readable by BitmapFactory; a missing argument fails before anything
        // is loaded.
        String path = call.argument("path");
        if (path == null) {
            result.error("INVALID_ARGUMENT", "image path is required", null);
            return;
        }
        
        Context currentContext = this.context;
        if (currentContext == null) {
            result.error("NO_CONTEXT", "Context is null", null);
            return;
        }
        
        try {
            // Decoding applies EXIF rotation, which is why the detector is called with rotation 0
            // below.
            Bitmap bitmap = this.decodeOrientedBitmap(currentContext, path);
            if (bitmap == null) {
                result.error("LOAD_FAILED", "Failed to load image: " + path, null);
                return;
            }
            
            // Created once with a fixed model name, not initialize's modelPath. If creation fails,
            // the error is only logged and the helper stays with a null detector, so this and
            // every later call reply with success(null) and creation is not retried.
            if (this.faceHelper == null) {
                this.faceHelper = new FaceLandmarkerHelper(
                    currentContext,
                    (resultData, timestamp) -> ignoreStaticResult(resultData, timestamp),
                    this::logStaticError
                );
                this.faceHelper.createLandmarkers("face_landmarker.task");
            }
            
            // The helper catches its own detection errors and returns null, so those never reach
            // the DETECTION_FAILED branch.
            FaceLandmarkerResult detectionResult = this.faceHelper.detectImage(bitmap, 0);
            // The size is read before recycle and describes the oriented image. For example, a
            // 4000x3000 file tagged with a 90-degree EXIF rotation is reported as 3000x4000.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            bitmap.recycle();
            
            // A null result covers both a missing detector and a failed detection. An image with
            // no face still has a result, with faceCount 0 and empty landmarks.
            if (detectionResult == null) {
                result.success(null);
                return;
            }
            
            // The timestamp is wall-clock time at reply, not a value taken from the result.
            Pair[] entries = new Pair[5];
            entries[0] = TuplesKt.to("faceCount", detectionResult.faceLandmarks().size());
            entries[1] = TuplesKt.to("timestampMs", System.currentTimeMillis());
            entries[2] = TuplesKt.to("imageWidth", width);
            entries[3] = TuplesKt.to("imageHeight", height);
            
            List<List<NormalizedLandmark>> faces = detectionResult.faceLandmarks();
            // Pre-sizes the list from the collection's size; 10 is used only for non-collection
            // iterables.
            Collection<Object> faceMaps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(faces, 10));
            
            for (List<NormalizedLandmark> face : faces) {
                Collection<Object> landmarkMaps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(face, 10));
                
                for (NormalizedLandmark landmark : face) {
                    Pair[] coordinates = new Pair[3];
                    // x and y are normalized to the image width and height, and z is a relative
                    // depth value.
                    coordinates[0] = TuplesKt.to("x", landmark.x());
                    coordinates[1] = TuplesKt.to("y", landmark.y());
                    coordinates[2] = TuplesKt.to("z", landmark.z());
                    landmarkMaps.add(MapsKt.mapOf(coordinates));
                }
                faceMaps.add(landmarkMaps);
            }
            entries[4] = TuplesKt.to("landmarks", faceMaps);
            
            // A mutable map, so that the head angles can be added afterwards.
            Map response = MapsKt.mutableMapOf(entries);
            
            // Only the first face's matrix is used; the detector is configured for at most one
            // face anyway.
            if (detectionResult.facialTransformationMatrixes().isPresent()
                && !detectionResult.facialTransformationMatrixes().get().isEmpty()) {
                // The matrix is a flattened 4x4 array; the angle formulas below read only elements
                // 0, 1, 2, 6 and 10.
                float[] matrix0 = detectionResult.facialTransformationMatrixes().get().get(0);
                boolean shouldAdd = true;
                List<Double> components = CollectionsKt.listOf(
                    Double.valueOf(matrix0[0]),
                    Double.valueOf(matrix0[1]),
                    Double.valueOf(matrix0[2]),
                    Double.valueOf(matrix0[6]),
                    Double.valueOf(matrix0[10])
                );
                
                // Any NaN or infinite element skips the angles, while the landmarks are still
                // returned.
                for (double value : components) {
                    if (Double.isInfinite(value) || Double.isNaN(value)) {
                        shouldAdd = false;
                        break;
                    }
                }
                
                if (shouldAdd) {
                    // The clamp keeps asin defined when float error pushes the value past ±1.
                    // Examples: m[2]=-0.5 gives pitch 30°, m[1]=m[0]=1 gives yaw 45°, and m[6]=0
                    // with m[10]=1 gives roll 0°.
                    double pitch = Math.asin(RangesKt.coerceIn(-matrix0[2], -1.0, 1.0)) * 180.0 / Math.PI;
                    double yaw = Math.atan2(matrix0[1], matrix0[0]) * 180.0 / Math.PI;
                    double roll = Math.atan2(matrix0[6], matrix0[10]) * 180.0 / Math.PI;
                    
                    // The three angles are added together or not at all.
                    if (!Double.isInfinite(pitch) && !Double.isNaN(pitch)
                        && !Double.isInfinite(yaw) && !Double.isNaN(yaw)
                        && !Double.isInfinite(roll) && !Double.isNaN(roll)) {
                        response.put("yaw", yaw);
                        response.put("pitch", pitch);
                        response.put("roll", roll);
                    }
                }
            }
            
            result.success(response);
        } catch (Exception e) {
            // Any exception thrown by decoding or by building the response is reported with its
            // message.
            result.error("DETECTION_FAILED", e.getMessage(), null);
        }
    }

    /**
     * 查询插件支持的功能
     */
    public final void getCapabilities(MethodChannel.Result result) {
        Pair[] capabilities = new Pair[3];
        // All three flags are constant; they do not depend on the device or on initialization.
        capabilities[0] = TuplesKt.to("supportsImageDetection", true);
        capabilities[1] = TuplesKt.to("supportsRealtimeDetection", true);
        capabilities[2] = TuplesKt.to("supportsTakePicture", true);
        result.success(MapsKt.mapOf(capabilities));
    }

    @Override
    public void onListen(@Nullable Object arguments, @Nullable EventChannel.EventSink events) {
        // The sink is stored first so that frames produced once detection starts have somewhere to
        // go; if no camera exists when the runnable runs, nothing starts.
        this.eventSink = events;
        
        this.mainHandler.post(() -> {
            CameraManager controller = this.cameraController;
            if (controller != null) {
                controller.startDetection();
            }
        });
    }

    @Override
    public void onCancel(@Nullable Object arguments) {
        // The sink is cleared at once while the stop runs later, so frames arriving in between are
        // dropped.
        this.mainHandler.post(() -> {
            CameraManager controller = this.cameraController;
            if (controller != null) {
                controller.stopDetection();
            }
        });
        this.eventSink = null;
    }

    /**
     * 按 EXIF 方向解码并旋转图片
     */
    public final Bitmap decodeOrientedBitmap(Context context, String path) {
        try {
            // decodeFile returns null for a missing or undecodable file, which detectImage turns
            // into LOAD_FAILED.
            Bitmap raw = BitmapFactory.decodeFile(path);
            if (raw == null) {
                return null;
            }
            
            // Only the three pure rotations are handled; mirrored or transposed orientations fall
            // to 0 and are decoded as stored.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
                    break;
            }
            
            if (rotation == 0) {
                return raw;
            }
            
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
            
            // createBitmap can return its source; recycling it in that case would invalidate the
            // returned bitmap.
            if (rotated != raw) {
                raw.recycle();
            }
            return rotated;
        } catch (Exception e) {
            Log.e("PelsatorCamera", "Failed to load bitmap with exif: " + e.getMessage());
            // If EXIF reading fails, the file is decoded again without rotation, and that decode
            // can itself return null.
            return BitmapFactory.decodeFile(path);
        }
    }

    /**
     * Errors from the still-image detector are only logged, so Flutter sees a null result instead
     * of an error.
     */
    private final Unit logStaticError(String error) {
        Log.e("PelsatorCamera", "Static detector error: " + error);
        return Unit.INSTANCE;
    }

    /**
     * Needed because the helper's constructor requires a results callback; image-mode results come
     * back from detectImage's return value.
     */
    private final Unit ignoreStaticResult(FaceLandmarkerResult unusedResult, long unusedTimestamp) {
        return Unit.INSTANCE;
    }

}
