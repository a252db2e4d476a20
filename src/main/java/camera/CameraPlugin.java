/*
 * Bridges a Flutter app to a native camera and a face landmark detector. Method calls are
 * dispatched by name to handlers that either reply at once or pass the Result into CameraManager
 * callbacks, which post the reply to the main thread. initializeCamera pairs a new CameraManager
 * with a new SurfaceTexture entry whose id becomes the Dart textureId, and dispose and engine
 * detach release the manager first and the texture only afterwards. A separate
 * FaceLandmarkerHelper is created lazily for still-image detection in detectImage, while live
 * detection results from the camera are forwarded to the event sink.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import androidx.camera.core.CameraSelector;
import androidx.lifecycle.LifecycleOwner;

import app.camera.FaceLandmarkerHelper;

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

import kotlin.Unit;
import kotlin.TuplesKt;
import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import androidx.exifinterface.media.ExifInterface;

import kotlin.ranges.RangesKt;

/**
 * Flutter side of the camera. Method calls arrive on "pelsator_camera/method", detection results go
 * out on "pelsator_camera/detection_stream", and a platform view is registered as well. At most one
 * CameraManager and one texture entry are held at a time. Replies that come back from camera
 * callbacks are always posted to the main handler before touching a Result or the sink.
 */
@SourceDebugExtension({"SMAP\nExampleCameraPlugin.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ExampleCameraPlugin.kt\ncom/example/camera/ExampleCameraPlugin\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n+ 3 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,464:1\n1559#2:465\n1590#2,3:466\n1549#2:469\n1620#2,3:470\n1593#2:473\n1726#2,3:474\n1#3:477\n*S KotlinDebug\n*F\n+ 1 ExampleCameraPlugin.kt\ncom/example/camera/ExampleCameraPlugin\n*L\n363#1:465\n363#1:466,3\n366#1:469\n366#1:470,3\n363#1:473\n386#1:474,3\n*E\n"})
public final class CameraPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler {
   // Assigned in onAttachedToEngine; onDetachedFromEngine throws if it was never set.
   public MethodChannel methodChannel;
   public EventChannel eventChannel;
   // The camera of the most recent initialize. finishDispose clears it only when it still holds
   // the manager being disposed, so a newer camera survives an older dispose.
   @Nullable
   public CameraManager cameraManager;
   @Nullable
   public Context context;
   @Nullable
   public Activity activity;
   @Nullable
   public FlutterPlugin.FlutterPluginBinding pluginBinding;
   // Paired with cameraManager; its id is what Dart receives as textureId. Teardown releases it
   // only after the camera reports release, so the surface outlives the camera that draws into it.
   @Nullable
   public TextureRegistry.SurfaceTextureEntry textureEntry;
   // Set by onListen and cleared by onCancel; sendResultToSink drops detection results while it is
   // null.
   @Nullable
   public EventChannel.EventSink eventSink;
   // Used only for still images in detectImage and kept apart from the camera's own detection.
   // dispose and engine detach close it and set it back to null.
   @Nullable
   public FaceLandmarkerHelper faceDetector;
   @NotNull
   public final Handler mainHandler = new Handler(Looper.getMainLooper());

   @Override
   public void onAttachedToEngine(@NotNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
      Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
      this.pluginBinding = flutterPluginBinding;
      this.context = flutterPluginBinding.getApplicationContext();
      this.methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pelsator_camera/method");
      this.methodChannel.setMethodCallHandler(this);
      this.eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "pelsator_camera/detection_stream");
      this.eventChannel.setStreamHandler(this);
      // The factory gets a supplier rather than an owner, so each preview view reads whichever
      // activity is attached when it is created, and gets null if none is.
      flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("pelsator_camera/preview_view", new PreviewViewFactory(() -> currentLifecycleOwner(this)));
   }

   @Override
   public void onDetachedFromEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
      Intrinsics.checkNotNullParameter(binding, "binding");
      MethodChannel channel = this.methodChannel;
      if (channel == null) {
         // Throws when onAttachedToEngine never set the channel, so the null assignment below is
         // never reached.
         Intrinsics.throwUninitializedPropertyAccessException("methodChannel");
         channel = null;
      }

      channel.setMethodCallHandler(null);
      EventChannel events = this.eventChannel;
      if (events == null) {
         Intrinsics.throwUninitializedPropertyAccessException("eventChannel");
         events = null;
      }

      events.setStreamHandler(null);
      // The field is cleared before close, so no later call can pick up a closed detector.
      FaceLandmarkerHelper detector = this.faceDetector;
      this.faceDetector = null;
      if (detector != null) {
         detector.close();
      }
      CameraManager cameraManager = this.cameraManager;
      TextureRegistry.SurfaceTextureEntry textureEntry = this.textureEntry;
      // The manager field is cleared at once, but the texture field keeps its entry until the
      // release callback runs.
      this.cameraManager = null;
      if (cameraManager == null) {
         // With no camera, nothing draws into the surface, so the entry can be released straight
         // away.
         this.textureEntry = null;
         if (textureEntry != null) {
            textureEntry.release();
         }
      } else {
         // onCameraReleased releases the entry only if textureEntry still holds it when the posted
         // task runs.
         cameraManager.releaseWithCallback(error -> onCameraReleased(this, textureEntry, error));
      }

      this.pluginBinding = null;
   }

   @Override
   public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
      Intrinsics.checkNotNullParameter(binding, "binding");
      this.activity = binding.getActivity();
   }

   @Override
   public void onDetachedFromActivity() {
      this.activity = null;
   }

   @Override
   public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding binding) {
      Intrinsics.checkNotNullParameter(binding, "binding");
      this.activity = binding.getActivity();
   }

   @Override
   public void onDetachedFromActivityForConfigChanges() {
      this.activity = null;
   }

   @Override
   public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
      Intrinsics.checkNotNullParameter(call, "call");
      Intrinsics.checkNotNullParameter(result, "result");
      String method = call.method;
      if (method != null) {
         // A null method name or any name not listed here falls through to notImplemented.
         switch (method) {
            case "getDisplayRotation":
               this.sendDisplayRotation(result);
               return;
            case "stopDetectionStream":
               this.stopDetectionStream(result);
               return;
            case "detectImage":
               this.detectImage(call, result);
               return;
            case "getCapabilities":
               this.getCapabilities(result);
               return;
            case "initialize":
               this.initializeCamera(call, result);
               return;
            case "takePicture":
               this.takePicture(result);
               return;
            case "updateTargetRotation":
               this.updateTargetRotation(call, result);
               return;
            case "setPreviewViewport":
               this.setPreviewViewport(call, result);
               return;
            case "startDetectionStream":
               this.startDetectionStream(result);
               return;
            case "dispose":
               this.dispose(result);
               return;
            default:
               break;
         }
      }

      result.notImplemented();
   }

   public final void initializeCamera(MethodCall call, MethodChannel.Result result) {
      Integer directionArg = call.argument("direction");
      int direction = directionArg != null ? directionArg : 0;
      Integer resolutionArg = call.argument("resolution");
      // Resolution defaults to 2 and is passed to open unchanged.
      int resolution = resolutionArg != null ? resolutionArg : 2;
      Boolean transformedArg = call.argument("useTransformedTexture");
      boolean useTransformedTexture = transformedArg != null ? transformedArg : false;
      String modelPathArg = call.argument("modelPath");
      // Only the camera's detector uses this path; detectImage always loads its own fixed model
      // name.
      String modelPath = modelPathArg != null ? modelPathArg : "face_landmarker.task";
      Activity activity = this.activity;
      // CameraManager is given the activity as its LifecycleOwner, so an activity that is not one
      // ends the call with NO_LIFECYCLE.
      LifecycleOwner lifecycleOwner = activity instanceof LifecycleOwner ? (LifecycleOwner)activity : null;
      if (lifecycleOwner == null) {
         result.error("NO_LIFECYCLE", "Activity is not a LifecycleOwner", null);
      } else {
         Context context = this.context;
         if (context == null) {
            result.error("NO_CONTEXT", "Context is null", null);
         } else {
            FlutterPlugin.FlutterPluginBinding binding = this.pluginBinding;
            if (binding == null) {
               result.error("NO_BINDING", "Flutter plugin binding is null", null);
            } else {
               // A second initialize first releases the camera it replaces, and that camera's
               // texture once it has released, as engine detach does.
               CameraManager previous = this.cameraManager;
               TextureRegistry.SurfaceTextureEntry previousEntry = this.textureEntry;
               if (previous != null) {
                  // By the time this callback runs, the field already points at the new entry. The
                  // old entry is therefore released directly instead of through
                  // releaseTextureEntry, whose identity check would skip it.
                  previous.releaseWithCallback(error -> {
                     this.mainHandler.post(() -> previousEntry.release());
                     return Unit.INSTANCE;
                  });
               }
               // The texture entry is stored before the manager starts, and onPreviewReady is handed
               // it, to answer with its id.
               TextureRegistry.SurfaceTextureEntry entry = binding.getTextureRegistry().createSurfaceTexture();
               this.textureEntry = entry;
               Intrinsics.checkNotNull(entry);
               SurfaceTexture surfaceTexture = entry.surfaceTexture();
               Intrinsics.checkNotNullExpressionValue(surfaceTexture, "surfaceTexture(...)");
               CameraManager manager = new CameraManager(context, lifecycleOwner);
               this.cameraManager = manager;
               // A direction of 0, the default, selects the front lens, and any other value
               // selects the back lens. The same Result is handed to both the ready callback and
               // the failure callback, and each one posts its reply to the main thread.
               manager.open(direction != 0 ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT, resolution, useTransformedTexture, surfaceTexture, modelPath,
                     resultData -> emitResult(this, resultData),
                     previewInfo -> onPreviewReady(this, entry, result, previewInfo),
                     message -> onCameraFailed(this, result, message));
            }
         }
      }
   }

   public final void setPreviewViewport(MethodCall call, MethodChannel.Result result) {
      Integer widthArg = call.argument("width");
      // Missing width or height becomes 0 and is forwarded as is. The call succeeds even when
      // there is no camera to resize.
      int width = widthArg != null ? widthArg : 0;
      Integer heightArg = call.argument("height");
      int height = heightArg != null ? heightArg : 0;
      CameraManager manager = this.cameraManager;
      if (manager != null) {
         manager.updateSurfaceSize(width, height);
      }

      result.success(null);
   }

   public final void startDetectionStream(MethodChannel.Result result) {
      // The reply comes before the posted start runs, and with no camera the posted task does
      // nothing, yet the call still succeeds.
      this.mainHandler.post(() -> startCameraDetection(this));
      result.success(null);
   }

   public final void stopDetectionStream(MethodChannel.Result result) {
      this.mainHandler.post(() -> stopCameraDetection(this));
      result.success(null);
   }

   public final void takePicture(MethodChannel.Result result) {
      CameraManager cameraManager = this.cameraManager;
      if (cameraManager == null) {
         result.error("CAPTURE_FAILED", "Camera manager is null", null);
      } else {
         // The Result is answered by whichever capture callback fires, either with the saved path
         // or with CAPTURE_FAILED.
         cameraManager.capture(path -> onPictureTaken(this, result, path), message -> onPictureFailed(this, result, message));
      }
   }

   public final void updateTargetRotation(MethodCall call, MethodChannel.Result result) {
      Activity activity = this.activity;
      WindowManager windowManager;
      Display display;
      int rotation;
      // The live display rotation, a Surface rotation constant from 0 to 3, takes precedence. The
      // caller's rotation argument is used only when there is no activity, window manager or
      // display.
      if (activity != null && (windowManager = activity.getWindowManager()) != null
            && (display = windowManager.getDefaultDisplay()) != null) {
         rotation = display.getRotation();
      } else {
         Integer rotationArg = call.argument("rotation");
         rotation = rotationArg != null ? rotationArg : 0;
      }

      TextureRegistry.SurfaceTextureEntry entry = this.textureEntry;
      Long textureId;
      if (entry != null) {
         textureId = entry.id();
      } else {
         textureId = null;
      }

      if (textureId == null) {
         result.error("NO_TEXTURE", "Texture is null", null);
      } else {
         CameraManager manager = this.cameraManager;
         // info is null both when no camera exists and when the manager has no preview info yet,
         // and both cases answer NO_PREVIEW_INFO.
         CameraManager.PreviewReadyInfo info = manager != null ? manager.updateTargetRotation(rotation) : null;
         if (info == null) {
            result.error("NO_PREVIEW_INFO", "Preview info is not ready", null);
         } else {
            // Same map shape as the initialize reply, so Dart can refresh its preview layout from
            // either.
            result.success(this.buildPreviewInfoMap(textureId, info));
         }
      }
   }

   public final void sendDisplayRotation(MethodChannel.Result result) {
      Activity activity = this.activity;
      WindowManager windowManager;
      Display display;
      int rotation;
      if (activity != null && (windowManager = activity.getWindowManager()) != null
            && (display = windowManager.getDefaultDisplay()) != null) {
         rotation = display.getRotation();
      } else {
         // With no activity attached, the answer is 0, the same value as an unrotated display.
         rotation = 0;
      }

      result.success(rotation);
   }

   public final void getCapabilities(MethodChannel.Result result) {
      // Answered without touching the camera, from whatever describe returns for a null argument.
      result.success(CameraCapabilities.INSTANCE.describe(null));
   }

   public final void detectImage(MethodCall call, MethodChannel.Result result) {
      String imagePath = call.argument("path");
      if (imagePath == null) {
         result.error("INVALID_ARGUMENT", "image path is required", null);
         return;
      }

      Context context = this.context;
      if (context == null) {
         result.error("NO_CONTEXT", "Context is null", null);
         return;
      }

      // An unsupported device gets success(null), the same reply as an image with no detection
      // result.
      if (!CameraCapabilities.INSTANCE.isSupported(null)) {
         result.success(null);
         return;
      }

      try {
         Bitmap bitmap = this.loadBitmapWithExif(context, imagePath);
         if (bitmap == null) {
            result.error("LOAD_FAILED", "Failed to load image: " + imagePath, null);
            return;
         }

         // Created once and reused for every later image. Its model name is fixed here, whatever
         // modelPath initialize was given.
         if (this.faceDetector == null) {
            // The result callback is ignored because detectImage reads the synchronous return
            // value, and errors are only logged.
            FaceLandmarkerHelper created = new FaceLandmarkerHelper(context, (detection, timestamp) -> ignoreDetectorResult(detection, timestamp), error -> logDetectorError(error));
            this.faceDetector = created;
            created.initialize("face_landmarker.task");
         }

         FaceLandmarkerHelper detector = this.faceDetector;
         FaceLandmarkerResult detectionResult = detector != null ? detector.detectImage(bitmap, 0) : null;
         // Sizes are read after the EXIF rotation and before recycle. A 4000x3000 file tagged
         // ROTATE_90 therefore reports imageWidth 3000 and imageHeight 4000.
         int width = bitmap.getWidth();
         int height = bitmap.getHeight();
         // Recycled right after the last read, before the maps are built, because nothing later
         // needs the pixels.
         bitmap.recycle();
         if (detectionResult == null) {
            result.success(null);
            return;
         }

         // One landmark list per detected face, so faceCount is the number of those lists.
         Pair faceCount = TuplesKt.to("faceCount", detectionResult.faceLandmarks().size());
         // Wall-clock time at the moment of reply, not a timestamp from the image or the detector.
         Pair timestamp = TuplesKt.to("timestampMs", System.currentTimeMillis());
         Pair imageWidth = TuplesKt.to("imageWidth", width);
         Pair imageHeight = TuplesKt.to("imageHeight", height);
         List<List<NormalizedLandmark>> faces = detectionResult.faceLandmarks();
         // Nested structure: one list per face, and inside each list one x/y/z map per landmark,
         // in the detector's order.
         Collection<Object> landmarks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(faces, 10));
         for (List<NormalizedLandmark> face : faces) {
            Collection<Object> points = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(face, 10));
            for (NormalizedLandmark landmark : face) {
               points.add(MapsKt.mapOf(TuplesKt.to("x", landmark.x()), TuplesKt.to("y", landmark.y()), TuplesKt.to("z", landmark.z())));
            }

            landmarks.add(points);
         }

         Map resultMap = MapsKt.mutableMapOf(faceCount, timestamp, imageWidth, imageHeight, TuplesKt.to("landmarks", landmarks));
         // Only the first face's transformation matrix is used. When no matrix is present, the
         // yaw, pitch and roll keys are left out of the map.
         if (detectionResult.facialTransformationMatrixes().isPresent()
               && !detectionResult.facialTransformationMatrixes().get().isEmpty()) {
            float[] matrix = detectionResult.facialTransformationMatrixes().get().get(0);
            // Five entries of the flattened matrix, at indexes 0, 1, 2, 6 and 10, feed the three
            // angles below.
            double r00 = matrix[0];
            double r10 = matrix[1];
            double r20 = matrix[2];
            double r21 = matrix[6];
            double r22 = matrix[10];
            boolean allFinite = true;
            for (double component : CollectionsKt.listOf(r00, r10, r20, r21, r22)) {
               if (Double.isInfinite(component) || Double.isNaN(component)) {
                  allFinite = false;
                  break;
               }
            }

            if (allFinite) {
               // Euler angles in degrees taken from the rotation part of the transformation matrix
               double pitch = Math.asin(RangesKt.coerceIn(-r20, -1.0, 1.0)) * 180.0 / Math.PI;
               // Example: r00 = 1 and r10 = 0 give a yaw of 0, while r00 = 0 and r10 = 1 give
               // atan2(1, 0) = π/2, which is a yaw of 90.
               double yaw = Math.atan2(r10, r00) * 180.0 / Math.PI;
               double roll = Math.atan2(r21, r22) * 180.0 / Math.PI;
               // The angles are added only when all three are finite, so Dart never receives NaN
               // or infinity.
               if (!Double.isInfinite(pitch) && !Double.isNaN(pitch) && !Double.isInfinite(yaw) && !Double.isNaN(yaw) && !Double.isInfinite(roll) && !Double.isNaN(roll)) {
                  resultMap.put("yaw", yaw);
                  resultMap.put("pitch", pitch);
                  resultMap.put("roll", roll);
               }
            }
         }

         result.success(resultMap);
      } catch (Exception e) {
         // Any exception from loading, detector creation or detection ends the call with
         // DETECTION_FAILED, and its message may be null.
         result.error("DETECTION_FAILED", e.getMessage(), null);
      }
   }

   public final void dispose(MethodChannel.Result result) {
      CameraManager cameraManager = this.cameraManager;
      TextureRegistry.SurfaceTextureEntry textureEntry = this.textureEntry;
      // With no camera, teardown runs synchronously. The first failure is kept as the cause, and
      // the detector is still closed even if the texture release threw.
      if (cameraManager == null) {
         this.textureEntry = null;
         Throwable cause = null;
         if (textureEntry != null) {
            try {
               textureEntry.release();
            } catch (Throwable releaseError) {
               cause = releaseError;
            }
         }

         FaceLandmarkerHelper detector = this.faceDetector;
         this.faceDetector = null;
         if (detector != null) {
            try {
               detector.close();
            } catch (Throwable closeError) {
               if (cause == null) {
                  cause = closeError;
               }
            }
         }

         if (cause == null) {
            result.success(null);
         } else {
            String message = cause.getMessage();
            result.error("CAMERA_DISPOSE_FAILED", message == null ? "Camera disposal failed" : message, null);
         }
         return;
      }

      // With a camera, the rest of the teardown and the reply happen in finishDispose once the
      // manager reports release.
      cameraManager.releaseWithCallback(disposeError -> onCameraDisposed(this, cameraManager, textureEntry, result, disposeError));
   }

   public final Bitmap loadBitmapWithExif(Context context, String path) {
      Bitmap loaded;
      try {
         // decodeFile returns null for a missing or undecodable file, and that null goes back
         // without the EXIF data being read.
         Bitmap inputBitmap = BitmapFactory.decodeFile(path);
         if (inputBitmap == null) {
            return null;
         }

         // A file without an orientation tag reads as ORIENTATION_NORMAL, which leads to no
         // rotation.
         int orientation = (new ExifInterface(path)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
         int rotationAngle;
         switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
               rotationAngle = 180;
               break;
            case ExifInterface.ORIENTATION_ROTATE_90:
               rotationAngle = 90;
               break;
            case ExifInterface.ORIENTATION_ROTATE_270:
               rotationAngle = 270;
               break;
            // Mirrored, transposed and unknown orientations all fall here and come back unrotated.
            default:
               rotationAngle = 0;
         }

         if (rotationAngle == 0) {
            return inputBitmap;
         }

         Matrix matrix = new Matrix();
         matrix.postRotate(rotationAngle);
         // Filtering smooths the rotated pixels. createBitmap may return its input, so the input
         // is recycled only when a new bitmap was made.
         Bitmap result = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);
         Intrinsics.checkNotNullExpressionValue(result, "createBitmap(...)");
         if (!Intrinsics.areEqual(result, inputBitmap)) {
            inputBitmap.recycle();
         }

         loaded = result;
      } catch (Exception e) {
         Log.e("ExampleCamera", "Failed to load bitmap with exif: " + e.getMessage());
         // After any failure during EXIF handling, the file is decoded again without rotation, and
         // that result may also be null.
         loaded = BitmapFactory.decodeFile(path);
      }

      return loaded;
   }

   public final Map<String, Object> buildPreviewInfoMap(long textureId, CameraManager.PreviewReadyInfo previewInfo) {
      // Dart reads these keys from both the initialize reply and the updateTargetRotation reply,
      // so renaming one breaks both.
      return MapsKt.mapOf(TuplesKt.to("textureId", textureId), TuplesKt.to("previewWidth", previewInfo.getPreviewWidth()), TuplesKt.to("previewHeight", previewInfo.getPreviewHeight()), TuplesKt.to("surfaceWidth", previewInfo.getSurfaceWidth()), TuplesKt.to("surfaceHeight", previewInfo.getSurfaceHeight()), TuplesKt.to("cropLeft", previewInfo.getCropLeft()), TuplesKt.to("cropTop", previewInfo.getCropTop()), TuplesKt.to("cropRight", previewInfo.getCropRight()), TuplesKt.to("cropBottom", previewInfo.getCropBottom()), TuplesKt.to("rotationDegrees", previewInfo.getRotationDegrees()), TuplesKt.to("sensorRotationDegrees", previewInfo.getSensorRotationDegrees()), TuplesKt.to("targetRotation", previewInfo.getTargetRotation()));
   }

   // Null when no activity is attached or the activity is not a LifecycleOwner.
   public static final LifecycleOwner currentLifecycleOwner(CameraPlugin plugin) {
      Activity activity = plugin.activity;
      return activity instanceof LifecycleOwner ? (LifecycleOwner)activity : null;
   }

   public static final void startCameraDetection(CameraPlugin plugin) {
      CameraManager manager = plugin.cameraManager;
      if (manager != null) {
         manager.startDetection();
      }
   }

   public static final void stopCameraDetection(CameraPlugin plugin) {
      CameraManager manager = plugin.cameraManager;
      if (manager != null) {
         manager.stopDetectionStream();
      }
   }

   @Override
   public void onListen(@Nullable Object arguments, @Nullable EventChannel.EventSink events) {
      // Detection is resumed through a posted task, so a camera that is already running starts
      // sending results as soon as Dart subscribes.
      this.eventSink = events;
      this.mainHandler.post(() -> resumeDetection(this));
   }

   @Override
   public void onCancel(@Nullable Object arguments) {
      // The pause is posted but the sink is cleared at once. Results posted before the pause runs
      // find a null sink and are dropped.
      this.mainHandler.post(() -> pauseDetection(this));
      this.eventSink = null;
   }

   public static final Unit emitResult(CameraPlugin plugin, Map resultData) {
      Intrinsics.checkNotNullParameter(resultData, "resultData");
      // The sink is read on the main thread when the task runs, not when the detection arrives, so
      // a cancel in between discards the result.
      plugin.mainHandler.post(() -> sendResultToSink(plugin, resultData));
      return Unit.INSTANCE;
   }

   public static final void sendResultToSink(CameraPlugin plugin, Map resultData) {
      EventChannel.EventSink sink = plugin.eventSink;
      if (sink != null) {
         sink.success(resultData);
      }
   }

   // Answers with the id of the entry that initializeCamera made for this camera, even if dispose
   // or another initialize has replaced the field since.
   public static final Unit onPreviewReady(CameraPlugin plugin, TextureRegistry.SurfaceTextureEntry entry, MethodChannel.Result result, CameraManager.PreviewReadyInfo previewInfo) {
      Intrinsics.checkNotNullParameter(previewInfo, "previewInfo");
      Intrinsics.checkNotNull(entry);
      long textureId = entry.id();
      Log.d("ExampleCamera", "✅ 相机就绪, textureId=" + textureId + ", preview=" + previewInfo.getPreviewWidth() + "x" + previewInfo.getPreviewHeight());
      plugin.mainHandler.post(() -> replyPreviewReady(result, plugin, textureId, previewInfo));
      return Unit.INSTANCE;
   }

   public static final void replyPreviewReady(MethodChannel.Result result, CameraPlugin plugin, long textureId, CameraManager.PreviewReadyInfo previewInfo) {
      result.success(plugin.buildPreviewInfoMap(textureId, previewInfo));
   }

   public static final Unit onCameraFailed(CameraPlugin plugin, MethodChannel.Result result, String message) {
      // The manager's failure message is passed through unchanged under the CAMERA_BIND_FAILED
      // code.
      plugin.mainHandler.post(() -> result.error("CAMERA_BIND_FAILED", message, null));
      return Unit.INSTANCE;
   }

   public static final Unit onPictureTaken(CameraPlugin plugin, MethodChannel.Result result, String path) {
      Intrinsics.checkNotNullParameter(path, "path");
      plugin.mainHandler.post(() -> replyPicturePath(result, path));
      return Unit.INSTANCE;
   }

   public static final void replyPicturePath(MethodChannel.Result result, String path) {
      result.success(path);
   }

   public static final Unit onPictureFailed(CameraPlugin plugin, MethodChannel.Result result, String message) {
      Intrinsics.checkNotNullParameter(message, "message");
      plugin.mainHandler.post(() -> replyPictureError(result, message));
      return Unit.INSTANCE;
   }

   public static final void replyPictureError(MethodChannel.Result result, String message) {
      result.error("CAPTURE_FAILED", message, null);
   }

   public static final Unit onCameraReleased(CameraPlugin plugin, TextureRegistry.SurfaceTextureEntry entry, Throwable error) {
      // The release error is ignored, and the texture is released either way.
      plugin.mainHandler.post(() -> releaseTextureEntry(plugin, entry));
      return Unit.INSTANCE;
   }

   public static final void releaseTextureEntry(CameraPlugin plugin, TextureRegistry.SurfaceTextureEntry entry) {
      // The entry is cleared and released only while the field still holds it. A different entry
      // belongs to a newer camera and is left alone.
      if (plugin.textureEntry == entry) {
         plugin.textureEntry = null;
         if (entry != null) {
            entry.release();
         }
      }
   }

   public static final Unit onCameraDisposed(CameraPlugin plugin, CameraManager cameraManager, TextureRegistry.SurfaceTextureEntry entry, MethodChannel.Result result, Throwable disposeError) {
      plugin.mainHandler.post(() -> finishDispose(plugin, cameraManager, disposeError, entry, result));
      return Unit.INSTANCE;
   }

   public static final void finishDispose(CameraPlugin plugin, CameraManager cameraManager, Throwable disposeError, TextureRegistry.SurfaceTextureEntry entry, MethodChannel.Result result) {
      // The identity check keeps a manager set by an initialize that ran while this release was
      // still pending.
      if (plugin.cameraManager == cameraManager) {
         plugin.cameraManager = null;
      }

      // The first error wins: the manager's release error, then a texture release error, then a
      // detector close error. Later steps still run after an earlier one fails.
      Throwable cause = disposeError;
      if (plugin.textureEntry == entry) {
         plugin.textureEntry = null;
         if (entry != null) {
            try {
               entry.release();
            } catch (Throwable releaseError) {
               if (cause == null) {
                  cause = releaseError;
               }
            }
         }
      }

      FaceLandmarkerHelper detector = plugin.faceDetector;
      plugin.faceDetector = null;
      if (detector != null) {
         try {
            detector.close();
         } catch (Throwable closeError) {
            if (cause == null) {
               cause = closeError;
            }
         }
      }

      if (cause == null) {
         result.success(null);
      } else {
         String message = cause.getMessage();
         if (message == null) {
            message = "Camera disposal failed";
         }

         result.error("CAMERA_DISPOSE_FAILED", message, null);
      }
   }

   public static final Unit ignoreDetectorResult(FaceLandmarkerResult detection, long timestamp) {
      // Live results from this still-image detector are discarded because detectImage uses the
      // returned value.
      Intrinsics.checkNotNullParameter(detection, "<unused var>");
      return Unit.INSTANCE;
   }

   public static final Unit logDetectorError(String error) {
      Intrinsics.checkNotNullParameter(error, "error");
      Log.e("ExampleCamera", "Static detector error: " + error);
      return Unit.INSTANCE;
   }

   // Called from onListen and does the same as startCameraDetection. With no camera yet, it does
   // nothing.
   public static final void resumeDetection(CameraPlugin plugin) {
      CameraManager manager = plugin.cameraManager;
      if (manager != null) {
         manager.startDetection();
      }
   }

   // Called from onCancel and does the same as stopCameraDetection.
   public static final void pauseDetection(CameraPlugin plugin) {
      CameraManager manager = plugin.cameraManager;
      if (manager != null) {
         manager.stopDetectionStream();
      }
   }
}
