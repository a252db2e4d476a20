package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.SurfaceTexture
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
import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors

import kotlin.math.atan2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner

import camera.ExifOrientation

/**
 * 相机管理器
 * 管理 CameraX + MediaPipe 人脸检测
 */
class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) {
    /**
     * Set on the main thread by the listener in start(); bindUseCases and unbindCamera reach it
     * through safe calls, so before the provider is ready they bind or unbind nothing.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null

    /**
     * A new helper is created by each start() and cleared by release(), which closes it on the
     * executor after any frame still being analysed.
     */
    private var faceLandmarker: FaceLandmarkerHelper? = null
    /**
     * Receives each map built by deliverResult; set anew on every start().
     */
    private var resultCallback: ((Map<String, Any>) -> Unit)? = null

    // 预览尺寸（按旋转交换宽高后）
    private var mpImageWidth = 0
    /**
     * Zero until the preview surface provider runs; while zero, deliverResult reports the analysis
     * size instead.
     */
    private var mpImageHeight = 0

    // 裁切区域在显示坐标系中的范围，用于归一化 landmark
    private var frameLeft: Double = 0.0
    /**
     * The defaults span the whole unit square, so until the first frame sets them, normalisation
     * only clamps the display point.
     */
    private var frameTop: Double = 0.0
    private var frameRight: Double = 1.0
    private var frameBottom: Double = 1.0

    /**
     * Although it starts as Surface.ROTATION_0, analyzeImage stores each frame's rotation in
     * degrees here, and that value is what detectAsync receives.
     */
    private var rotation = Surface.ROTATION_0

    // released：已释放；capturing：拍照进行中；stopRequested：拍照结束后需要释放
    @Volatile private var released = false
    /**
     * Allows one capture at a time; set in takePicture and cleared on every way a capture can end.
     */
    @Volatile private var capturing = false
    @Volatile private var stopRequested = false
    /**
     * Read by toDisplayPoint to mirror landmarks and by onImageSaved to mirror the saved photo.
     */
    private var isFront = true  // 记录当前镜头方向

    /**
     * One thread runs the analyzer, the preview surface release, the capture callbacks and
     * release()'s cleanup, so these never overlap; a var because start() replaces it after a
     * shutdown.
     */
    private var executor = Executors.newSingleThreadExecutor()
    // 协程调度器与作用域（release 时取消）
    private val frameDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val cameraScope = CoroutineScope(SupervisorJob() + frameDispatcher)
    // 复用位图双缓冲：避免每帧分配新位图
    private val frameBitmaps = arrayOfNulls<Bitmap>(2)
    /**
     * Alternates 0, 1, 0, … and is only touched by analyzeImage on the executor thread.
     */
    private var bufferIndex = 0

    /**
     * Resets the stop flags, creates the detector, then waits for the camera provider; binding
     * happens later on the main thread, readiness arrives through onCameraReady from the preview
     * surface provider, and failures through onCameraError.
     */
    fun start(
        lensFacing: Int,
        resolutionLevel: Int,
        surfaceTexture: SurfaceTexture,
        modelAssetPath: String,
        onResultCallback: (Map<String, Any>) -> Unit,
        onCameraReady: (width: Int, height: Int) -> Unit,
        onCameraError: (String) -> Unit
    ) {
        // 重置上一次的停止状态
        // A start after release gets a new executor, since release shut the old one down.
        if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
        // Cleared before the provider listener runs, so a release() in between sets it again and
        // the listener gives up instead of binding.
        released = false
        stopRequested = false
        resultCallback = onResultCallback

        // 记录镜头方向（0：前置镜头）
        isFront = lensFacing == CameraSelector.LENS_FACING_FRONT

        // 初始化 MediaPipe
        faceLandmarker = FaceLandmarkerHelper(
            context,
            { result, timestampMs -> deliverResult(result, timestampMs) },
            { error -> Log.e("CameraManager", "MediaPipe 错误: $error") }
        )
        // Initialised before binding, so the detector exists when the first analysed frame
        // arrives.
        faceLandmarker?.initialize(modelAssetPath)

        // 启动 CameraX
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            // Released before the provider was ready: nothing is bound, and the start fails.
            if (released) {
                onCameraError("Camera manager is released")
                return@addListener
            }
            // The listener only runs once the future has completed, so get() returns without
            // waiting.
            cameraProvider = cameraProviderFuture.get()
            bindUseCases(lensFacing, resolutionLevel, surfaceTexture, onCameraReady, onCameraError)
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Builds preview, analysis and capture use cases that share one resolution selector and one
     * target rotation, then binds them together as a single group.
     */
    private fun bindUseCases(lensFacing: Int, resolutionLevel: Int, surfaceTexture: SurfaceTexture, onCameraReady: (Int, Int) -> Unit, onCameraError: (String) -> Unit) {
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        // A Surface.ROTATION_* constant, given to all three use cases and later to
        // getSensorRotationDegrees.
        val deviceRotation = display.rotation

        // The real display size in pixels as a width-to-height ratio, for example 1080 wide by
        // 2400 tall.
        val rationalAspectRatio = run {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            display.getRealMetrics(metrics)

            Rational(metrics.widthPixels, metrics.heightPixels)
        }

        // 根据用户选择的分辨率等级设置目标尺寸
        val targetSize = when (resolutionLevel) {
            0 -> Size(640, 480)
            1 -> Size(1280, 720)
            2 -> Size(1280, 720)
            3 -> Size(1920, 1080)
            4 -> Size(3840, 2160)
            else -> {
                Size(1280, 720)
            }
        }
        Log.d("AppCamera", "target resolution: $targetSize (resolution=$resolutionLevel)")

        // 构建分辨率选择器
        val aspectRatio = if (targetSize.width > targetSize.height) {
            AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
        } else {
            AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
        }

        // Asks for the target size, taking the closest larger size first and a smaller one only
        // when no larger size exists.
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(aspectRatio)
            .setResolutionStrategy(
                ResolutionStrategy(
                    targetSize,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                )
            )
            .build()

        // 图像分析用例
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetRotation(deviceRotation)
            .setResolutionSelector(resolutionSelector)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().also {
                // With KEEP_ONLY_LATEST, frames that arrive while analyzeImage is busy are
                // dropped; RGBA_8888 output puts packed pixels in plane 0, which analyzeImage
                // copies directly.
                it.setAnalyzer(executor) { imageProxy ->
                    analyzeImage(imageProxy)
                }
            }

        // 拍照用例
        imageCapture = ImageCapture.Builder()
            .setTargetRotation(deviceRotation)
            .setResolutionSelector(resolutionSelector)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        // 预览用例
        preview = Preview.Builder()
            .setTargetRotation(deviceRotation)
            .setResolutionSelector(resolutionSelector)
            .build().also {
                // Called by CameraX when the preview needs a surface; the surface is made from the
                // caller's SurfaceTexture.
                it.setSurfaceProvider { request ->

                    val resolution = request.resolution

                    // Makes the texture's buffers match the chosen camera resolution before the
                    // surface is handed over.
                    surfaceTexture.setDefaultBufferSize(resolution.width, resolution.height)

                    val surface = Surface(surfaceTexture)
                    // CameraX calls the release lambda on the executor once it stops using the
                    // surface.
                    request.provideSurface(surface, executor) { surface.release() }

                    val rotationDegrees = request.camera.cameraInfo.getSensorRotationDegrees(deviceRotation)
                    // For a sensor turned 90 or 270 degrees the size is swapped, so 1280x720 is
                    // reported as 720x1280.
                    val isSwapped = rotationDegrees == 90 || rotationDegrees == 270
                    val effectiveWidth = if (isSwapped) resolution.height else resolution.width
                    val effectiveHeight = if (isSwapped) resolution.width else resolution.height

                    // 仅记录预览尺寸，分析尺寸由 Analyzer 按真实 ImageProxy.width/height 记录。
                    mpImageWidth = effectiveWidth
                    mpImageHeight = effectiveHeight

                    Log.d("AppCamera", "✅ Preview ready: ${resolution.width}x${resolution.height} → ${effectiveWidth}x${effectiveHeight}, rotation=${rotationDegrees}°")

                    onCameraReady(effectiveWidth, effectiveHeight)
                }
            }

        // Any exception while grouping or binding is logged and passed to onCameraError.
        try {
            val useCaseGroup = UseCaseGroup.Builder()
                .addUseCase(preview!!)
                .addUseCase(imageAnalysis!!)
                .addUseCase(imageCapture!!)
                .build()

            // Unbinding first makes a repeated start replace the earlier use cases instead of
            // adding to them.
            cameraProvider?.unbindAll()
            camera = cameraProvider?.bindToLifecycle(lifecycleOwner, cameraSelector, useCaseGroup)

            // 调试：输出相机支持的分辨率
            camera?.let { cam ->
                try {
                    // Only logs up to ten supported output sizes; a failure here is logged and
                    // does not affect binding.
                    val characteristics = Camera2CameraInfo.from(cam.cameraInfo)
                    val map = characteristics.getCameraCharacteristic(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    val sizes = map?.getOutputSizes(android.graphics.ImageFormat.PRIVATE)
                    Log.d("AppCamera", "📷 Supported resolutions: ${sizes?.take(10)?.joinToString(", ")}...")
                } catch (e: Exception) {
                    Log.w("AppCamera", "Failed to get supported resolutions: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("CameraManager", "相机绑定失败: ${e.message}")
            onCameraError(e.message ?: "Camera binding failed")
        }
    }

    /**
     * Turns one detector result into a map with faceCount, timestampMs, imageWidth and
     * imageHeight, plus landmarks for the first face and yaw, pitch and roll when a finite pose is
     * present; every path hands the map to resultCallback once, unless released.
     */
    private fun deliverResult(
        result: com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult,
        timestampMs: Long
    ) {
        // 系统正在关闭时拒绝处理结果
        if (released) return
        val map = mutableMapOf<String, Any>()
        map["faceCount"] = result.faceLandmarks().size
        map["timestampMs"] = timestampMs
        // 坐标尺寸：优先使用预览尺寸，否则使用分析尺寸
        map["imageWidth"] = if (mpImageWidth > 0) mpImageWidth else analysisWidth
        map["imageHeight"] = if (mpImageHeight > 0) mpImageHeight else analysisHeight

        val faces = result.faceLandmarks()
        if (faces.isNotEmpty()) {
            // 归一化为最终显示坐标系。
            val landmarks = faces[0].map { landmark ->
                val displayPoint = toDisplayPoint(landmark.x().toDouble(), landmark.y().toDouble())
                // A range of 1e-6 or less is only shifted, not divided, which avoids dividing by
                // zero; the result is then clamped to 0..1.
                val nx = (displayPoint.first - frameLeft).let { if (frameRight - frameLeft > 1e-6) it / (frameRight - frameLeft) else it }
                val ny = (displayPoint.second - frameTop).let { if (frameBottom - frameTop > 1e-6) it / (frameBottom - frameTop) else it }
                mapOf(
                    "x" to nx.coerceIn(0.0, 1.0),
                    "y" to ny.coerceIn(0.0, 1.0)
                )
            }
            // Only the first face's landmarks are sent, wrapped in a one-element list, though
            // faceCount counts every face.
            map["landmarks"] = listOf(landmarks)
        }

        // 变换矩阵 4x4 → 欧拉角
        val transforms = result.facialTransformationMatrixes()
        if (transforms.isPresent && transforms.get().isNotEmpty()) {
            // The matrix is read as a flat array at indices 0, 1, 2, 6 and 10.
            val matrix = result.facialTransformationMatrixes().get()[0]
            val m0 = matrix[0].toDouble()
            val m1 = matrix[1].toDouble()
            val m2 = matrix[2].toDouble()
            val m6 = matrix[6].toDouble()
            val m10 = matrix[10].toDouble()

            val matrixValues = listOf(m0, m1, m2, m6, m10)
            // Any non-finite entry sends the map without pose keys and stops here.
            if (matrixValues.any { it.isInfinite() || it.isNaN() }) {
                Log.w("AppCamera", "Skip invalid pose matrix values: $matrixValues")
                resultCallback?.invoke(map)
                return
            }

            // With an identity matrix (m0 = 1, m10 = 1, others 0), pitch, yaw and roll all come
            // out 0; with m1 equal to m0, yaw is atan2(1, 1) = 45 degrees.
            val pitch = Math.toDegrees(atan2(-m2, kotlin.math.sqrt(m6 * m6 + m10 * m10)))
            val yaw = Math.toDegrees(atan2(m1, m0))
            val roll = Math.toDegrees(atan2(m6, m10))

            // 三个角度中任一个为 ±∞ 或 NaN，说明变换矩阵有异常，丢弃。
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

        // The normal path: the map goes out with pose keys added when the matrix was present.
        resultCallback?.invoke(map)
    }

    /**
     * The analysis size after swapping for rotation; set only while buffer 0 is empty, that is on
     * the first frame and on the first frame after release() clears the buffers.
     */
    private var analysisWidth = 0
    private var analysisHeight = 0

    /**
     * Runs on the executor for each frame: it maps the crop rectangle into display space, copies
     * the pixels into a reused bitmap, closes the proxy and passes the bitmap to the detector.
     */
    private fun analyzeImage(imageProxy: ImageProxy) {
        // 已释放时直接关闭不处理。
        if (released) {
            imageProxy.close()
            return
        }

        val width = imageProxy.width
        val height = imageProxy.height

        // 从 ImageProxy 获取旋转角度
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        // Stored in degrees and passed to detectAsync with this frame's bitmap.
        rotation = rotationDegrees

        // 获取缓冲区裁切矩形
        val cropRect = imageProxy.cropRect

        // 初始化尺寸（仅第一帧）
        if (frameBitmaps[0] == null) {
            val isSwapped = rotationDegrees == 90 || rotationDegrees == 270
            analysisWidth = if (isSwapped) height else width
            analysisHeight = if (isSwapped) width else height
            Log.d("AppCamera", "📊 Analysis ready: ${width}x${height} → ${analysisWidth}x${analysisHeight}")

            // 验证预览和分析分辨率
            if (mpImageWidth != analysisWidth || mpImageHeight != analysisHeight) {
                Log.w("AppCamera", "⚠️ Preview/Analysis resolution mismatch: ${mpImageWidth}x${mpImageHeight} vs ${analysisWidth}x${analysisHeight}")
            }
        }

        // 裁切矩形四角转换到显示坐标系，求其范围
        val c0 = toDisplayPoint(
            cropRect.left.toDouble() / width,
            cropRect.top.toDouble() / height
        )
        val c1 = toDisplayPoint(
            cropRect.right.toDouble() / width,
            cropRect.top.toDouble() / height
        )
        val c2 = toDisplayPoint(
            cropRect.left.toDouble() / width,
            cropRect.bottom.toDouble() / height
        )
        val c3 = toDisplayPoint(
            cropRect.right.toDouble() / width,
            cropRect.bottom.toDouble() / height
        )

        frameLeft = listOf(c0.first, c1.first, c2.first, c3.first).minOrNull() ?: 0.0
        frameRight = listOf(c0.first, c1.first, c2.first, c3.first).maxOrNull() ?: 1.0
        frameTop = listOf(c0.second, c1.second, c2.second, c3.second).minOrNull() ?: 0.0
        frameBottom = listOf(c0.second, c1.second, c2.second, c3.second).maxOrNull() ?: 1.0

        // 同步提取位图（必须在关闭 imageProxy 之前完成）
        val bitmapSrc = run {
            // Frames alternate between two bitmaps, so the bitmap handed to detectAsync for the
            // previous frame is not the one written now.
            val i = bufferIndex
            bufferIndex = (i + 1) % 2
            // Also true on the first frame, when the slot is null; a size change recycles the old
            // bitmap and allocates one of the new size.
            if (frameBitmaps[i]?.width != width || frameBitmaps[i]?.height != height) {
                frameBitmaps[i]?.recycle()
                frameBitmaps[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }
            frameBitmaps[i]!!
        }

        // Rewinding starts the copy at the start of plane 0, whatever position the buffer was left
        // at.
        imageProxy.planes[0].buffer.let { plane ->
            plane.rewind()
            bitmapSrc.copyPixelsFromBuffer(plane)
        }

        // 立即关闭 imageProxy，释放相机缓冲区
        imageProxy.close()

        // MediaPipe 处理（异步）。
        val timestamp = System.currentTimeMillis()
        // The timestamp is wall-clock milliseconds taken after the pixel copy.
        faceLandmarker?.detectAsync(bitmapSrc, timestamp, rotation)
    }

    /**
     * 处理 MediaPipe landmark 的坐标系：交换 x/y 轴，前置摄像头水平镜像。
     */
    private fun toDisplayPoint(dx: Double, dy: Double): Pair<Double, Double> {
        // The axes are swapped and x is flipped; for the front lens (0.2, 0.3) becomes (0.7, 0.8),
        // and for the back lens (0.7, 0.2).
        return Pair(1.0 - dy, if (isFront) 1.0 - dx else dx)
    }

    /**
     * While a capture is in flight, only detection stops. The camera, executor and detector must
     * stay alive so the capture can finish. The callback then sees stopRequested and calls
     * release().
     */
    fun stopOrDefer() {
        // Does nothing after release; during a capture only detection stops, and the capture
        // callback performs the release.
        if (released) return
        if (capturing) {
            stopRequested = true
            stopDetection()
        } else {
            release()
        }
    }

    /**
     * Sets released first so analyzeImage and deliverResult drop new work, unbinds on the main
     * thread, queues closing the detector and recycling the bitmaps behind any running frame,
     * shuts down the executor and cancels the scope.
     */
    fun release() {
        if (released) return
        released = true
        // CameraX unbinds only on the main thread; a release from the capture callback posts it.
        if (Looper.myLooper() == Looper.getMainLooper()) unbindCamera() else Handler(Looper.getMainLooper()).post { unbindCamera() }
        // The local copy lets the queued task close this detector even if a later start() has
        // already put a new one in the field.
        val landmarker = faceLandmarker
        faceLandmarker = null
        // 释放双缓冲位图
        // Queued after a frame still being analysed, which uses them and the detector.
        executor.execute {
            landmarker?.close()
            frameBitmaps.forEachIndexed { i, bmp ->
                bmp?.recycle()
                frameBitmaps[i] = null
            }
        }
        // shutdown() still runs the queued cleanup task but rejects new tasks; start() creates a
        // new executor.
        if (!executor.isShutdown) {
            executor.shutdown()
        }
        // 取消协程作用域
        cameraScope.cancel()
    }

    /**
     * Unbinds every use case from the provider and forgets the camera; it must run on the main
     * thread, which release() arranges.
     */
    fun unbindCamera() {
        cameraProvider?.unbindAll()
        camera = null
    }

    // The saved JPEG holds the frame as the sensor does, with an EXIF orientation. The copy written
    // back keeps no EXIF, so its pixels are turned upright first.
    private fun turnUpright(bitmap: Bitmap, file: File): Bitmap {
        // The EXIF orientation tag, read from the saved file and defaulting to normal, is turned
        // into degrees by ExifOrientation.toDegrees; zero returns the bitmap unchanged.
        val degrees = ExifOrientation.toDegrees(ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bitmap) bitmap.recycle()
        return rotated
    }

    /** Sets the frame analyzer again, so frames reach MediaPipe. */
    fun startDetection() {
        // Installs analyzeImage on the current executor again, so frames reach analyzeImage and
        // the detector.
        imageAnalysis?.setAnalyzer(executor) { imageProxy ->
            analyzeImage(imageProxy)
        }
    }

    /** Clears the frame analyzer; the camera stays bound. */
    fun stopDetection() {
        // Stops frames reaching analyzeImage; preview and capture stay bound.
        imageAnalysis?.clearAnalyzer()
    }

    /**
     * 拍照：用 ImageCapture 拍摄当前画面的图片并保存到缓存目录。
     * 回调在 executor 线程触发（非主线程）。
     * - onSuccess(absolutePath): 拍摄完成，返回文件路径。
     * - onError(reason): 拍摄失败。
     */
    fun takePicture(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Released, busy or unbound states fail at once through onError, and capturing stays
        // unchanged.
        if (released) {
            onError("Camera manager is released")
            return
        }

        if (capturing) {
            onError("Capture already in progress")
            return
        }

        val capture = imageCapture
        if (capture == null) {
            onError("ImageCapture is not initialized")
            return
        }
        // Set before the asynchronous call; each outcome clears it and then calls release() if
        // stopOrDefer deferred one.
        capturing = true

        // Named with the current milliseconds and placed in the app's cache directory.
        val outputFile = File(
            context.cacheDir,
            "app_capture_${System.currentTimeMillis()}.jpg"
        )
        val options = ImageCapture.OutputFileOptions
            .Builder(outputFile)
            .build()

        // 用 runCatching 包一层，全面捕获异常，避免整个 App 崩溃
        runCatching {
            capture.takePicture(
                options,
                executor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onError(exception: ImageCaptureException) {
                        Log.e("CameraManager", "拍照失败: ${exception.message}")
                        // onError is called before capturing is cleared, so a takePicture made
                        // from inside this callback is still refused as busy.
                        onError(exception.message ?: "Unknown capture error")
                        capturing = false
                        if (stopRequested) {
                            release()
                        }
                    }

                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        try {
                            try {
                                // 读取 JPEG 进行处理：仅前置摄像头需要水平镜像
                                val bitmap = BitmapFactory.decodeFile(outputFile.absolutePath)?.let { turnUpright(it, outputFile) }
                                // bitmap 为 null 时回调 onError
                                if (bitmap == null) {
                                    onError("Failed to decode captured image")
                                    // This return still runs the outer finally, so capturing is
                                    // cleared and any deferred release happens.
                                    return
                                }
                                // The mirror is applied after turning upright, so the flip is
                                // horizontal in the upright image.
                                val finalBitmap = if (isFront) {
                                    // 仅前置镜头：水平镜像
                                    val matrix = Matrix().apply { preScale(-1f, 1f) }
                                    Bitmap.createBitmap(
                                        bitmap, 0, 0,
                                        bitmap.width, bitmap.height,
                                        matrix, true
                                    )
                                } else {
                                    bitmap
                                }
                                // 保存处理后的位图
                                // Encoded first, so a failed encode leaves the saved photo whole.
                                val jpeg = ByteArrayOutputStream()
                                // The file is rewritten only when compression succeeds; otherwise
                                // it keeps the camera's JPEG and onSuccess still reports its path.
                                if (finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)) outputFile.writeBytes(jpeg.toByteArray())
                                // Only the mirrored copy is recycled here.
                                if (finalBitmap != bitmap) finalBitmap.recycle()
                                onSuccess(outputFile.absolutePath)
                            } catch (t: Throwable) {
                                // A failure in this processing still reports success with the
                                // file's path.
                                Log.e("CameraManager", "镜像处理失败: ${t.message}")
                                // 处理失败也返回原图路径，不阻塞流程
                                onSuccess(outputFile.absolutePath)
                            }
                        } finally {
                            // Runs after every outcome of onImageSaved, including the
                            // decode-failure return and thrown errors.
                            capturing = false
                            if (stopRequested) {
                                release()
                            }
                        }
                    }
                }
            )
        }.getOrElse { t ->
            Log.e("CameraManager", "拍照调用异常: ${t.message}")
            // Catches exceptions thrown by the takePicture call itself, before any callback can
            // run, and settles the capture state as the callbacks do.
            capturing = false
            onError(t.message ?: "Unknown capture invoke error")
            if (stopRequested) {
                release()
            }
        }
    }
}
