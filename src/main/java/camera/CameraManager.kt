/*
 * Runs a CameraX session that shows a preview, takes photos and streams analysis frames to a face
 * landmark detector, then turns each result into a map of display-space landmarks and head angles.
 * open gets the camera provider on the main thread and binds preview, analysis and capture as one
 * group; the preview surface callbacks keep previewInfo current, and toPreviewSpace uses it to
 * place landmarks. Analysis frames and capture callbacks run on cameraExecutor, while binding and
 * unbinding run on the main thread. Call open before startDetection or capture; release can be
 * called at any time, and a release requested during a capture waits until that capture ends.
 */
package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.Surface
import android.view.WindowManager

import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import app.camera.FaceLandmarkerHelper
import androidx.core.content.ContextCompat

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.atan2
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy

import androidx.camera.camera2.interop.Camera2CameraInfo

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner

class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) {
    /**
     * Geometry reported to the caller: preview size after rotation, the raw surface size, the crop
     * rectangle in surface pixels, and the rotations that produced them.
     */
    data class PreviewReadyInfo(
        val previewWidth: Int,
        val previewHeight: Int,
        val surfaceWidth: Int,
        val surfaceHeight: Int,
        val cropLeft: Int,
        val cropTop: Int,
        val cropRight: Int,
        val cropBottom: Int,
        val rotationDegrees: Int,
        val sensorRotationDegrees: Int,
        val targetRotation: Int
    )
    
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob())
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * True only while an analyzer is set; startDetection and stopDetectionStream keep it in step
     * with setAnalyzer and clearAnalyzer.
     */
    private var detectionStreaming = false
    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null
    private var faceLandmarker: FaceLandmarkerHelper? = null
    private var cameraExecutor = Executors.newSingleThreadExecutor()
    private var frontCamera = true
    private var resultCallback: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Collects the callbacks from releaseWithCallback; release completes it with the first cleanup
     * error, or null if there was none.
     */
    private var captureGate = CaptureGate()
    @Volatile
    private var released = false
    @Volatile
    private var capturing = false
    /**
     * Set when a release arrives during a capture; each capture exit path checks it and runs
     * release once capturing is back to false.
     */
    @Volatile
    private var releasePending = false
    private var analysisWidth = 0
    private var analysisHeight = 0
    private var previewWidth = 0
    private var previewHeight = 0
    /**
     * Bounds of the analysis crop in normalized, display-oriented coordinates; the defaults of 0
     * and 1 cover the whole frame until the first analysis frame sets them.
     */
    private var cropLeft = 0.0
    private var cropTop = 0.0
    private var cropRight = 1.0
    private var cropBottom = 1.0
    /**
     * Written by updateSurfaceSize and read by toPreviewSpace, possibly on the detector's result
     * thread, hence volatile.
     */
    @Volatile
    private var surfaceWidth = 0
    @Volatile
    private var surfaceHeight = 0

    /**
     * Rotation in degrees of the latest analysis frame; mapPoint and rotatePoint use it to undo
     * that rotation for crop corners and landmarks.
     */
    private var inverseRotation = 0
    private var previewInfo: PreviewReadyInfo? = null
    /**
     * lastInputKey changes whenever the frame geometry changes; lastLoggedKey lets emitResult log
     * one nose sample per new geometry.
     */
    private var lastInputKey: String? = null
    private var lastLoggedKey: String? = null

    private var previewRenderer: PreviewTextureRenderer? = null

    /**
     * False until the first transformation callback stores previewInfo, so mapPoint uses the
     * portrait branch until then.
     */
    private val isLandscapePreview: Boolean
        get() = previewInfo?.let { it.previewWidth > it.previewHeight } ?: false

    // 先在裁剪区域内归一化，再按预览与 Surface 的宽高比换算到显示坐标
    private fun toPreviewSpace(point: Pair<Double, Double>): Pair<Double, Double> {
        // A crop narrower than 1e-6 falls back to width 1, so the division cannot blow up.
        // Example: cropLeft 0.1 and cropRight 0.9 give w 0.8, and x 0.5 maps to (0.5-0.1)/0.8 =
        // 0.5.
        val w = (cropRight - cropLeft).takeIf { it > 1e-6 } ?: 1.0
        val h = (cropBottom - cropTop).takeIf { it > 1e-6 } ?: 1.0
        val x = (point.first - cropLeft) / w
        val y = (point.second - cropTop) / h

        val info = previewInfo
        val sw = surfaceWidth
        val sh = surfaceHeight
        // With no preview info or surface size, the point is returned as crop-relative coordinates
        // clamped to 0..1.
        if (info == null || sw <= 0 || sh <= 0) {
            return Pair(x.coerceIn(0.0, 1.0), y.coerceIn(0.0, 1.0))
        }

        val previewAspect = info.previewWidth.toDouble() / info.previewHeight
        val surfaceAspect = sw.toDouble() / sh
        // Only the axis that overflows the surface is scaled. Example: preview 1280x720 (aspect
        // 1.778) on a 1080x1920 surface (aspect 0.5625) gives scaleX 0.316 and scaleY 1. Then x
        // 0.5 stays 0.5, and x 0.2 maps to (0.2-0.342)/0.316 and is clamped to 0.
        val scaleX = if (surfaceAspect < previewAspect) surfaceAspect / previewAspect else 1.0
        val scaleY = if (surfaceAspect > previewAspect) previewAspect / surfaceAspect else 1.0
        // This removes the centered margin, (1-scale)/2, and stretches the remaining span back to
        // 0..1; the same formula is applied to x below.
        val drawnY = (y - (1.0 - scaleY) / 2.0) / scaleY
        return Pair(
            ((x - (1.0 - scaleX) / 2.0) / scaleX).coerceIn(0.0, 1.0),
            drawnY.coerceIn(0.0, 1.0)
        )
    }
    
    /**
     * Returns before the camera is ready. onCameraReady or onCameraError is invoked later on the
     * main thread from the provider listener or the preview transformation listener, and
     * onResultCallback receives every detection map.
     */
    fun open(
        lensFacing: Int,
        resolution: Int,
        usePreviewRenderer: Boolean,
        surfaceTexture: SurfaceTexture,
        modelAssetPath: String,
        onResultCallback: (Map<String, Any?>) -> Unit,
        onCameraReady: (PreviewReadyInfo) -> Unit,
        onCameraError: (String) -> Unit
    ) {
        // An open after release gets a new executor and release gate; release finished the old ones.
        if (released) {
            // release shuts down cameraExecutor, so a reopened manager needs a live executor
            // before any analyzer or capture can run on it.
            cameraExecutor = Executors.newSingleThreadExecutor()
            captureGate = CaptureGate()
        }
        // 重置 released 标志
        released = false
        releasePending = false
        resultCallback = onResultCallback
        // 0 为前置镜头
        frontCamera = lensFacing == CameraSelector.LENS_FACING_FRONT
        detectionStreaming = false

        // With MediaPipe unsupported, faceLandmarker stays null. Preview and capture still work,
        // but startDetection returns early.
        faceLandmarker = if (MediaPipeSupport.isSupported()) {
            FaceLandmarkerHelper(context, { result, timestamp ->
                emitResult(result, timestamp)
            }, { error ->
                Log.e("CameraManager", "MediaPipe 错误: $error")
            })
        } else {
            Log.w("CameraManager", "MediaPipe disabled on x86/x86_64 ABI; camera preview remains available")
            null
        }
        faceLandmarker?.initialize(modelAssetPath)

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so binding, creating the renderer and calling
        // both callbacks all happen on the main thread.
        cameraProviderFuture.addListener({
            // Released before the provider was ready: nothing is bound, and the open fails.
            if (released) {
                onCameraError("Camera manager is released")
                return@addListener
            }
            // The renderer must exist before bindUseCases, because the surface provider reads
            // previewRenderer to pick between the renderer's input surface and a plain Surface on
            // the SurfaceTexture.
            cameraProvider = cameraProviderFuture.get()

            // 创建渲染器（在使用之前初始化）
            previewRenderer = if (usePreviewRenderer) {
                PreviewTextureRenderer(surfaceTexture)
            } else {
                // 直接渲染模式：设置 SurfaceTexture 为系统渲染目标
                null
            }


            // 然后绑定用例
            bindUseCases(lensFacing, resolution, surfaceTexture, onCameraReady, onCameraError)
        }, ContextCompat.getMainExecutor(context))
    }
    
    /**
     * 开始人脸检测
     */
    fun startDetection() {
        // Repeated calls do not replace the analyzer; without a detector there is nothing to feed
        // frames to.
        if (released || detectionStreaming) return
        if (faceLandmarker == null) {
            Log.w("AppCamera", "startDetectionStream skipped: MediaPipe unavailable")
            return
        }
        // Frames arrive on cameraExecutor, the same single thread release later drains before it
        // closes the detector and recycles the frame bitmaps.
        imageAnalysis?.setAnalyzer(cameraExecutor) { imageProxy ->
            onAnalysisFrame(imageProxy)
        }
        detectionStreaming = true
        Log.d("AppCamera", "startDetectionStream")
    }

    fun releaseWithCallback(onComplete: (Throwable?) -> Unit = {}) {
        // When captureGate.register returns false, nothing else is done and onComplete stays with
        // the gate.
        if (!captureGate.register(onComplete)) return
        // During a capture, only the analysis stream stops now; the capture's completion path sees
        // releasePending and runs release.
        if (capturing) {
            releasePending = true
            stopDetectionStream()
            return
        }
        release()
    }

    fun updateSurfaceSize(surfaceW: Int, surfaceH: Int) {
        // Non-positive sizes leave the stored size unchanged, but the renderer's viewport still
        // receives them.
        if (surfaceW > 0 && surfaceH > 0) {
            surfaceWidth = surfaceW
            surfaceHeight = surfaceH
        }
        previewRenderer?.setViewport(surfaceW, surfaceH)
    }

    /**
     * Returns null before the first transformation callback. Afterwards it rebuilds the info from
     * the stored surface size and crop; no rotation hint is passed, so the degrees come from
     * getSensorRotationDegrees(targetRotation).
     */
    fun updateTargetRotation(targetRotation: Int): PreviewReadyInfo? {
        preview?.setTargetRotation(targetRotation)
        imageAnalysis?.setTargetRotation(targetRotation)
        imageCapture?.setTargetRotation(targetRotation)
        val current = previewInfo
        if (current == null) {
            Log.d("APPCAM_XFORM", "targetRotation updated: $targetRotation")
            return null
        }
        // Example: a 1280x720 surface whose new rotation resolves to 90 degrees reports
        // previewWidth 720 and previewHeight 1280.
        val info = computePreviewInfo(
            Size(current.surfaceWidth, current.surfaceHeight),
            Rect(current.cropLeft, current.cropTop, current.cropRight, current.cropBottom),
            targetRotation
        )
        previewWidth = info.previewWidth
        previewHeight = info.previewHeight
        previewInfo = info
        Log.d(
            "APPCAM_XFORM",
            "targetRotation updated: $targetRotation, rotation=${info.rotationDegrees}°, preview=${info.previewWidth}x${info.previewHeight}"
        )
        return info
    }

    /**
     * Calls exactly one of onSuccess and onError, on cameraExecutor or synchronously. An early
     * rejection leaves capturing unchanged.
     */
    fun capture(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        if (released) {
            onError("Camera manager is released")
            return
        }
        // Only one capture may run at a time; a second call fails at once and does not queue.
        if (capturing) {
            onError("Capture already in progress")
            return
        }
        val current = imageCapture ?: run {
            onError("ImageCapture is not initialized")
            return
        }
        // Set before takePicture so that releaseWithCallback defers release while the photo is
        // being written.
        capturing = true
        
        // The millisecond timestamp keeps file names in the cache directory apart between
        // captures.
        val photoFile = File(context.cacheDir, "app_capture_${System.currentTimeMillis()}.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        try {
            current.takePicture(
                outputOptions,
                cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        try {
                            val bitmap = decodeCapture(photoFile)
                            if (bitmap == null) {
                                onError("Failed to decode captured image")
                                return
                            }
                            // The front lens image is flipped horizontally, after EXIF rotation,
                            // so the saved photo matches the mirrored preview.
                            val finalBitmap = if (frontCamera) {
                                val matrix = Matrix().apply { preScale(-1f, 1f) }
                                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                            } else {
                                bitmap
                            }

                            // Encoded first, so a failed encode leaves the saved photo whole.
                            val jpeg = ByteArrayOutputStream()
                            // If compress returns false, the file keeps the bytes CameraX saved,
                            // and onSuccess still reports the path.
                            if (finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)) photoFile.writeBytes(jpeg.toByteArray())

                            // createBitmap may return the source itself, so only a distinct
                            // mirrored copy is recycled here.
                            if (finalBitmap != bitmap) {
                                finalBitmap.recycle()
                            }

                            onSuccess(photoFile.absolutePath)
                        } catch (t: Throwable) {
                            Log.e("CameraManager", "镜像处理失败: ${t.message}")
                            onSuccess(photoFile.absolutePath)
                        } finally {
                            // The finally block also runs after the decode-failure onError return,
                            // so capturing is cleared and a pending release runs on every path out
                            // of onImageSaved.
                            capturing = false
                            if (releasePending) {
                                release()
                            }
                        }
                    }

                    // The capture's error path clears capturing after reporting and then honours a
                    // deferred release.
                    override fun onError(exception: ImageCaptureException) {
                        Log.e("CameraManager", "拍照失败: ${exception.message}")
                        onError(exception.message ?: "Unknown capture error")
                        capturing = false
                        if (releasePending) release()
                    }
                }
            )
        } catch (throwable: Throwable) {
            // takePicture threw before scheduling anything, so no callback will come and the state
            // is cleared here.
            Log.e("CameraManager", "拍照调用异常: ${throwable.message}")
            capturing = false
            onError(throwable.message ?: "Unknown capture invoke error")
            if (releasePending) release()
        }
    }
    
    /**
     * 停止人脸检测
     */
    fun stopDetectionStream() {
        // Clearing the analyzer stops new frames; a frame already inside onAnalysisFrame checks
        // detectionStreaming again and closes itself.
        imageAnalysis?.clearAnalyzer()
        detectionStreaming = false
        Log.d("AppCamera", "stopDetectionStream")
    }

    /**
     * 释放资源
     */
    fun release() {
        // A second call returns at once; the flag is set first, so the provider listener,
        // emitResult and onAnalysisFrame stop work as soon as they read it.
        if (released) return

        released = true
        // The cleanup below finishes this executor and gate, even if open has made new ones.
        val cameraExecutor = cameraExecutor
        val captureGate = captureGate
        stopDetectionStream()
        var thrown: InterruptedException? = null
        val captureError = AtomicReference<Throwable?>(null)
        // Only the first error is kept; every later failure is dropped by the compare-and-set in
        // captureFirstError.
        val recordFirstError: (Throwable) -> Boolean = { captureFirstError(captureError, it) }
        // Unbinding and releasing the renderer must run on the main thread; the latch lets a
        // caller on another thread block until that is done.
        val cleanupLatch = CountDownLatch(1)
        val cleanupTask = Runnable {
            try {
                unbindCamera()
                previewRenderer?.release()
                previewRenderer = null
            } catch (th: Throwable) {
                recordFirstError(th)
            } finally {
                cleanupLatch.countDown()
            }
        }
        // On the main thread the task runs inline; posting it and then waiting here would block
        // the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cleanupTask.run()
        } else {
            Handler(Looper.getMainLooper()).post(cleanupTask)
            // Waits in one-second steps and keeps waiting after an interrupt, so cleanup is never
            // skipped. The first interrupt is kept and restored below.
            while (cleanupLatch.count > 0) {
                try {
                    cleanupLatch.await(1, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    thrown = thrown ?: e
                }
            }
            thrown?.let {
                recordFirstError(it)
                Thread.currentThread().interrupt()
            }
        }
        // A separate thread drains cameraExecutor, so a caller that is itself running on
        // cameraExecutor, such as a capture callback, does not wait on its own termination.
        val cleanupThread = Executors.newSingleThreadExecutor()
        cleanupThread.execute {
            try {
                // shutdown lets queued frames and capture callbacks finish; the loop below waits
                // for them one second at a time.
                if (!cameraExecutor.isShutdown) cameraExecutor.shutdown()
                var drained = true
                while (true) {
                    try {
                        if (cameraExecutor.awaitTermination(1, TimeUnit.SECONDS)) break
                        Log.d("AppCamera", "Waiting for camera executor to drain")
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        recordFirstError(e)
                        drained = false
                        break
                    }
                }
                // The detector and the frame bitmaps may still be in use by a frame on
                // cameraExecutor, so they are freed only after it has terminated; an interrupt
                // leaves them in place.
                if (drained) {
                    try {
                        faceLandmarker?.close()
                    } catch (th: Throwable) {
                        recordFirstError(th)
                    } finally {
                        faceLandmarker = null
                    }
                    for (i in frameBitmaps.indices) {
                        try {
                            frameBitmaps[i]?.recycle()
                        } catch (th: Throwable) {
                            recordFirstError(th)
                        } finally {
                            frameBitmaps[i] = null
                        }
                    }
                }
                // Scope cancellation runs on either path, and a failure there is recorded rather
                // than thrown.
                try {
                    scope.cancel()
                } catch (th: Throwable) {
                    recordFirstError(th)
                }
            } finally {
                // In the finally block, so every registered callback is completed even when a
                // cleanup step throws; it receives null or the first recorded error.
                captureGate.complete(captureError.get())
                cleanupThread.shutdown()
            }
        }
    }
    
    // region 私有方法
    
    // ==================== 预创建 Bitmap 复用 ====================
    // 预创建两个 Bitmap 交替使用
    private val frameBitmaps = Array<Bitmap?>(2) { null }
    /**
     * Index of the next frameBitmaps slot: 0, 1, 0 and so on, so consecutive frames write to
     * different bitmaps.
     */
    private var bufferIndex = 0
    
    /**
     * All three use cases share one resolution selector, so analysis and preview aim for the same
     * size and their geometry can match. Binding failures go to onCameraError; success is reported
     * later by the transformation listener.
     */
    private fun bindUseCases(
        lensFacing: Int,
        resolutionQuality: Int,
        surfaceTexture: SurfaceTexture,
        callback: (PreviewReadyInfo) -> Unit,
        onCameraError: (String) -> Unit
    ) {
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()
        
        // The current display rotation is each use case's starting target rotation;
        // updateTargetRotation changes it later.
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val rotation = display.rotation
        val screen = DisplayMetrics().also {
            display.getRealMetrics(it)
        }
        val screenAspectRatio = Rational(screen.widthPixels, screen.heightPixels)
        
        // 动态设置分析分辨率
        // LOW(0): 640x480, MEDIUM(1): 1280x720, HIGH(2): 1280x720, VERY_HIGH(3): 1920x1080, ULTRA_HIGH(4): 3840x2160
        val targetSize = when (resolutionQuality) {
            0 -> Size(640, 480)     // LOW
            1 -> Size(1280, 720)    // MEDIUM - 默认
            2 -> Size(1280, 720)    // HIGH
            3 -> Size(1920, 1080)   // VERY_HIGH
            4 -> Size(3840, 2160)   // ULTRA_HIGH
            else -> Size(1280, 720) // 默认 MEDIUM
        }
        
        Log.d("AppCamera", "target resolution: $targetSize (resolution=$resolutionQuality)")
        
        // 设置分辨率选择策略
        val aspectRatioStrategy = if (targetSize.width > targetSize.height) {
            AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
        } else {
            AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
        }

        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(aspectRatioStrategy)
            .setResolutionStrategy(ResolutionStrategy(targetSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build()
        
        // RGBA output lets onAnalysisFrame copy plane 0 straight into an ARGB_8888 bitmap.
        // Keep-only-latest drops frames while the analyzer is busy.
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetRotation(rotation)
            .setResolutionSelector(resolutionSelector)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // Capture is tuned for speed, not quality; the photo is re-encoded at quality 95 after
        // mirroring anyway.
        imageCapture = ImageCapture.Builder()
            .setTargetRotation(rotation)
            .setResolutionSelector(resolutionSelector)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        // Local to this bind, so onCameraReady fires once per bind while later transforms only
        // update previewInfo.
        var previewReadyDelivered = false
        preview = Preview.Builder()
            .setTargetRotation(rotation)
            .setResolutionSelector(resolutionSelector)
            .build()
            .apply {
                // Runs for each surface request; the buffer size follows the size CameraX chose,
                // not the view.
                setSurfaceProvider { request ->
                    val surfaceSize = request.resolution
                    val renderer = previewRenderer

                    // 更新 SurfaceTexture 缓冲区尺寸，确保与相机输出对齐
                    if (renderer == null) {
                        // Without a renderer the camera draws straight into the caller's
                        // SurfaceTexture, so its default buffer size must equal the request size.
                        surfaceTexture.setDefaultBufferSize(surfaceSize.width, surfaceSize.height)
                    } else {
                        renderer.setInputSize(surfaceSize.width, surfaceSize.height)
                    }
                    // Sets a provisional preview size from the display rotation before any crop is
                    // known; previewInfo itself is set only by the transformation listener.
                    val initialInfo = computePreviewInfo(
                        surfaceSize,
                        Rect(0, 0, surfaceSize.width, surfaceSize.height),
                        rotation
                    )
                    previewWidth = initialInfo.previewWidth
                    previewHeight = initialInfo.previewHeight
                    Log.d(
                        "APPCAM_XFORM",
                        "✅ Preview ready: ${surfaceSize.width}x${surfaceSize.height} → ${initialInfo.previewWidth}x${initialInfo.previewHeight}, rotation=${initialInfo.rotationDegrees}°"
                    )
                    // The transformation info carries the real crop and rotation degrees. They are
                    // passed in as a hint, so computePreviewInfo uses them instead of asking the
                    // camera.
                    request.setTransformationInfoListener(ContextCompat.getMainExecutor(context)) { transformationInfo ->
                        val crop = transformationInfo.cropRect
                        Log.d("APPCAM_XFORM", "Preview transform: crop=$crop, rotation=${transformationInfo.rotationDegrees}°, targetRotation=${transformationInfo.targetRotation}")
                        val info = computePreviewInfo(surfaceSize, crop, transformationInfo.targetRotation, transformationInfo.rotationDegrees)
                        renderer?.setFrameGeometry(
                            surfaceSize.width,
                            surfaceSize.height,
                            crop,
                            transformationInfo.rotationDegrees,
                            camera?.cameraInfo?.getSensorRotationDegrees(Surface.ROTATION_0) ?: 0
                        )
                        previewWidth = info.previewWidth
                        previewHeight = info.previewHeight
                        previewInfo = info
                        // Later transforms, such as rotation changes, refresh previewInfo without
                        // calling onCameraReady again.
                        if (!previewReadyDelivered) {
                            previewReadyDelivered = true
                            callback(info)
                        }
                    }
                    // When there is a renderer, it owns its input surface. Otherwise a new Surface
                    // is made here, and it is released once CameraX reports it is done with it.
                    val surface = renderer?.getInputSurface() ?: Surface(surfaceTexture)
                    request.provideSurface(surface, cameraExecutor) {
                        if (renderer == null) {
                            surface.release()
                        }
                    }
                }
            }
        
        // 绑定相机
        try {
            val useCaseGroup = UseCaseGroup.Builder()
                .addUseCase(preview!!)
                .addUseCase(imageAnalysis!!)
                .addUseCase(imageCapture!!)
                .build()
            
            // Unbinding everything first keeps a rebind from stacking a second group on the same
            // lifecycle owner.
            cameraProvider?.unbindAll()
            camera = cameraProvider?.bindToLifecycle(lifecycleOwner, cameraSelector, useCaseGroup)
            
            // 记录支持的分辨率列表（帮助调试）
            camera?.let { cam ->
                try {
                    val cameraInfo = Camera2CameraInfo.from(cam.cameraInfo)
                    val configMap = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    val outputSizes = configMap?.getOutputSizes(ImageFormat.PRIVATE)
                    Log.d("AppCamera", "📷 Supported resolutions: ${outputSizes?.take(10)?.joinToString(", ")}...")
                } catch (e: Exception) {
                    Log.w("AppCamera", "Failed to get supported resolutions: ${e.message}")
                }
            }
            
        } catch (throwable: Exception) {
            Log.e("CameraManager", "相机绑定失败: ${throwable.message}")
            onCameraError(throwable.message ?: "Camera binding failed")
        }
    }

    /**
     * Swaps width and height for 90 or 270 degrees. Without a bound camera, both rotations fall
     * back to 0. Example: a 1920x1080 surface at 270 degrees reports a 1080x1920 preview.
     */
    private fun computePreviewInfo(
        surfaceSize: Size,
        crop: Rect,
        targetRotation: Int,
        hintedRotationDegrees: Int? = null
    ): PreviewReadyInfo {
        val cameraInfo = camera?.cameraInfo
        // An explicit hint wins; otherwise the camera's rotation for targetRotation is used, and 0
        // if no camera is bound.
        val rotationDegrees = hintedRotationDegrees
            ?: cameraInfo?.getSensorRotationDegrees(targetRotation)
            ?: 0
        val sensorOrientation = cameraInfo?.getSensorRotationDegrees(Surface.ROTATION_0) ?: 0

        val isRotated = rotationDegrees == 90 || rotationDegrees == 270
        val outputWidth = if (isRotated) surfaceSize.height else surfaceSize.width
        val outputHeight = if (isRotated) surfaceSize.width else surfaceSize.height

        return PreviewReadyInfo(
            previewWidth = outputWidth,
            previewHeight = outputHeight,
            surfaceWidth = surfaceSize.width,
            surfaceHeight = surfaceSize.height,
            cropLeft = crop.left,
            cropTop = crop.top,
            cropRight = crop.right,
            cropBottom = crop.bottom,
            rotationDegrees = rotationDegrees,
            sensorRotationDegrees = sensorOrientation,
            targetRotation = targetRotation
        )
    }

    private fun unbindCamera() {
        cameraProvider?.unbindAll()
        camera = null
    }

    /**
     * Returns true only for the first error; the reference stays at that value after it.
     */
    private fun captureFirstError(captureError: AtomicReference<Throwable?>, error: Throwable): Boolean {
        return captureError.compareAndSet(null, error)
    }

    // 按 EXIF 方向旋转拍摄的照片
    private fun decodeCapture(file: File): Bitmap? {
        // Returns null only when the file cannot be decoded; EXIF errors are logged and leave the
        // bitmap unrotated.
        var bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        try {
            val orientation = ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Example: an orientation whose degrees come out as 90 gives a portrait bitmap from a
            // landscape-stored JPEG after postRotate(90).
            val rotation = ExifOrientation.toDegrees(orientation)
            Log.d("AppCamera", "📷 Capture orientation=$orientation, rotation=$rotation, size=${bitmap.width}x${bitmap.height}")
            // Zero degrees skips the copy entirely; the source is recycled only when createBitmap
            // returned a new bitmap.
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                if (rotated != bitmap) {
                    bitmap.recycle()
                }
                bitmap = rotated
            }
        } catch (e: Throwable) {
            Log.e("AppCamera", "读取照片 EXIF 方向失败: ${e.message}")
        }
        return bitmap
    }
    
    /**
     * CameraX ImageAnalysis 后处理回调
     */
    private fun onAnalysisFrame(imageProxy: ImageProxy) {
        // Every path closes the proxy, and the close comes before detection. Otherwise CameraX,
        // keeping only the latest frame, would stop delivering frames.
        if (released || !detectionStreaming) {
            imageProxy.close()
            return
        }
        
        val rawBufferW = imageProxy.width
        val rawBufferH = imageProxy.height
        // Stored in a field so emitResult's mapPoint can undo the rotation of the frame the
        // detector saw.
        inverseRotation = imageProxy.imageInfo.rotationDegrees
        val cropRect = imageProxy.cropRect
        val currentPreviewInfo = previewInfo
        // The key describes buffer size, crop and every rotation; the mapping is logged only when
        // the key changes, not for every frame.
        val inputKey =
            "input=${rawBufferW}x${rawBufferH} crop=$cropRect mpRotation=$inverseRotation " +
                "preview=${currentPreviewInfo?.previewWidth}x${currentPreviewInfo?.previewHeight} " +
                "previewRotation=${currentPreviewInfo?.rotationDegrees} " +
                "sensor=${currentPreviewInfo?.sensorRotationDegrees} " +
                "target=${currentPreviewInfo?.targetRotation}"
        if (lastInputKey != inputKey) {
            lastInputKey = inputKey
            lastLoggedKey = null
            Log.d(
                "APPCAM_XFORM",
                "MP input $inputKey mapping=${describeMapping()}"
            )
        }
        
        // 记录分析分辨率
        if (frameBitmaps[0] == null) {
            // Runs only while slot 0 is empty, that is on the first frame after open or release.
            // At 90 or 270 degrees, a 640x480 buffer reports analysis 480x640.
            val analysisSwap = inverseRotation == 90 || inverseRotation == 270
            analysisWidth = if (analysisSwap) rawBufferH else rawBufferW
            analysisHeight = if (analysisSwap) rawBufferW else rawBufferH
            Log.d("AppCamera", "📊 Analysis ready: ${rawBufferW}x${rawBufferH} → ${analysisWidth}x${analysisHeight}")
            
            // 验证预览和分析分辨率是否一致
            if (previewWidth != analysisWidth || previewHeight != analysisHeight) {
                Log.w("AppCamera", "⚠️ Preview/Analysis resolution mismatch: " +
                      "${previewWidth}x${previewHeight} vs ${analysisWidth}x${analysisHeight}")
            }
        }
        
        val rawW = rawBufferW.toDouble()
        val rawH = rawBufferH.toDouble()
        // The crop corners go through the same rotation and flip as the landmarks. The min and max
        // of the four corners give display-space bounds. Example: a full-frame crop maps the
        // corners to 0 and 1, so the bounds stay 0..1.
        val UL = mapPoint(cropRect.left / rawW, cropRect.top / rawH)
        val UR = mapPoint(cropRect.right / rawW, cropRect.top / rawH)
        val BL = mapPoint(cropRect.left / rawW, cropRect.bottom / rawH)
        val BR = mapPoint(cropRect.right / rawW, cropRect.bottom / rawH)
        cropLeft = listOf(UL.first, UR.first, BL.first, BR.first).minOrNull() ?: 0.0
        cropRight = listOf(UL.first, UR.first, BL.first, BR.first).maxOrNull() ?: 1.0
        cropTop = listOf(UL.second, UR.second, BL.second, BR.second).minOrNull() ?: 0.0
        cropBottom = listOf(UL.second, UR.second, BL.second, BR.second).maxOrNull() ?: 1.0
        
        // 轮询使用预创建的 Bitmap 缓冲区
        val currentIdx = bufferIndex
        // The slot is advanced before filling, so the bitmap handed to detectAsync now is not
        // overwritten by the next frame.
        bufferIndex = (bufferIndex + 1) % 2
        
        // A bitmap is reallocated only when its buffer size changes; otherwise it is reused for
        // every frame.
        if (frameBitmaps[currentIdx] == null ||
            frameBitmaps[currentIdx]!!.width != rawBufferW ||
            frameBitmaps[currentIdx]!!.height != rawBufferH) {
            frameBitmaps[currentIdx]?.recycle()
            frameBitmaps[currentIdx] = Bitmap.createBitmap(rawBufferW, rawBufferH, Bitmap.Config.ARGB_8888)
        }
        val bitmap = frameBitmaps[currentIdx]!!
        
        // The buffer is rewound, so the copy starts at byte 0 even if an earlier read moved its
        // position.
        val planeBuffer = imageProxy.planes[0].buffer
        planeBuffer.rewind()
        bitmap.copyPixelsFromBuffer(planeBuffer)
        
        // The pixels are already in the bitmap, so the proxy can be closed before the detector
        // runs.
        imageProxy.close()
        faceLandmarker?.detectAsync(bitmap, System.currentTimeMillis(), inverseRotation)
    }

    /**
     * Builds the map sent to the caller. faceCount, timestampMs and the image size are always
     * present; landmarks, and yaw, pitch and roll, appear only when the result supplies them.
     */
    private fun emitResult(result: FaceLandmarkerResult, timestamp: Long) {
        if (released) return

        val map = mutableMapOf<String, Any?>()
        map["faceCount"] = result.faceLandmarks().size
        map["timestampMs"] = timestamp
        // The preview size is preferred and the analysis size is used until the preview size is
        // known; both are 0 before either is set.
        map["imageWidth"] = if (previewWidth > 0) previewWidth else analysisWidth
        map["imageHeight"] = if (previewHeight > 0) previewHeight else analysisHeight
        
        if (result.faceLandmarks().isNotEmpty()) {
            // Only the first face is mapped. Each point goes from detector space through mapPoint
            // to display orientation and then through toPreviewSpace to surface coordinates.
            val points = result.faceLandmarks()[0].map { mapPoint(it.x().toDouble(), it.y().toDouble()) }
            map["landmarks"] = points.map {
                val previewPoint = toPreviewSpace(it)
                mapOf(
                    "x" to previewPoint.first,
                    "y" to previewPoint.second,
                )
            }
            val inputKey = lastInputKey
            if (inputKey != null && lastLoggedKey != inputKey) {
                // Landmark index 1 is logged together with the crop, once per input key, to trace
                // the mapping.
                val nose = result.faceLandmarks()[0].getOrNull(1)
                if (nose != null) {
                    val mapped = mapPoint(nose.x().toDouble(), nose.y().toDouble())
                    val previewPoint = toPreviewSpace(mapped)
                    Log.d(
                        "APPCAM_XFORM",
                        "MP result $inputKey cropDisplay=($cropLeft,$cropTop)-($cropRight,$cropBottom) " +
                            "noseMp=(${nose.x()},${nose.y()}) noseDisplay=(${previewPoint.first},${previewPoint.second})"
                    )
                }
                lastLoggedKey = inputKey
            }
        }
        
        // Indices 0, 1, 2, 6 and 10 read the 4x4 matrix in column-major order, as m00, m10, m20,
        // m21 and m22.
        if (result.facialTransformationMatrixes().isPresent) {
            val matrices = result.facialTransformationMatrixes().get()
            if (matrices.isNotEmpty()) {
                val matrix4x4 = matrices[0]
                val m00 = matrix4x4[0].toDouble()
                val m10 = matrix4x4[1].toDouble()
                val m20 = matrix4x4[2].toDouble()
                val m21 = matrix4x4[6].toDouble()
                val m22 = matrix4x4[10].toDouble()

                val matrixValues = listOf(m00, m10, m20, m21, m22)
                // On non-finite entries, the map is still sent, only without the angles.
                if (matrixValues.any { it.isInfinite() || it.isNaN() }) {
                    Log.w("AppCamera", "Skip invalid pose matrix values: $matrixValues")
                    resultCallback?.invoke(map)
                    return
                }

                // Euler angles from the rotation part. Example: the identity matrix (m00 = m22 =
                // 1, others 0) gives yaw, pitch and roll of 0.
                val pitch = Math.toDegrees(atan2(-m20, sqrt(m21 * m21 + m22 * m22)))
                val yaw = Math.toDegrees(atan2(m10, m00))
                val roll = Math.toDegrees(atan2(m21, m22))
                if (pitch.isInfinite() || pitch.isNaN() ||
                    yaw.isInfinite() || yaw.isNaN() ||
                    roll.isInfinite() || roll.isNaN()
                ) {
                    Log.w("AppCamera", "Skip invalid pose angles: yaw=$yaw pitch=$pitch roll=$roll")
                    resultCallback?.invoke(map)
                    return
                }
                map["yaw"] = yaw
                map["pitch"] = pitch
                map["roll"] = roll
            }
        }

        resultCallback?.invoke(map)
    }

    // ==================== 坐标映射 ====================

    private fun rotatePoint(x: Double, y: Double, rotation: Int): Pair<Double, Double> {
        // Rotates a normalized point in the unit square. Example: at 90 degrees, (0.2, 0.3)
        // becomes (0.3, 0.8); values other than 90, 180 and 270 leave the point as is.
        return when (rotation) {
            90 -> Pair(y, 1.0 - x)
            180 -> Pair(1.0 - x, 1.0 - y)
            270 -> Pair(1.0 - y, x)
            else -> Pair(x, y)
        }
    }

    /**
     * After the rotation, back-lens points and front-lens points in a portrait preview flip y; a
     * front lens in a landscape preview flips x. Example: back lens, rotation 0, (0.2, 0.3) gives
     * (0.2, 0.7).
     */
    private fun mapPoint(x: Double, y: Double): Pair<Double, Double> {
        val rotated = rotatePoint(x, y, inverseRotation)
        return when {
            !frontCamera -> Pair(rotated.first, 1.0 - rotated.second)
            isLandscapePreview -> Pair(1.0 - rotated.first, rotated.second)
            else -> Pair(rotated.first, 1.0 - rotated.second)
        }
    }

    private fun describeMapping(): String {
        // Names the same branch mapPoint takes, for the geometry log line.
        return "inverseMpRotation=$inverseRotation+${if (frontCamera && isLandscapePreview) "frontMirrorProducerX" else "producerYFlip"}"
    }

    // endregion
}
