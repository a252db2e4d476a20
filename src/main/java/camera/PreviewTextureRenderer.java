/*
 * Copies frames from an input SurfaceTexture into an output SurfaceTexture through OpenGL ES 2.0,
 * cropping, rotating and center-scaling each frame so it fills the output. All EGL and GL state
 * lives on one HandlerThread. The constructor blocks until initGl has built the context, program
 * and input surface there, and every setter and release posts its work to the same handler.
 * Producers draw into getInputSurface(), and each frame-available callback latches the texture in
 * updateFrame and renders it in draw. Geometry from setInputSize or setFrameGeometry shows on the
 * next frame, while setViewport redraws the last frame at once.
 */
package camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Draws frames arriving on an input SurfaceTexture onto an output SurfaceTexture,
 * applying crop, rotation and a fill-center scale, on its own GL thread.
 */
public final class PreviewTextureRenderer {
    /**
     * Passes each vertex position straight through as clip space and hands its texture coordinate
     * on unchanged, so all cropping and rotation happen per fragment.
     */
    public static final String VERTEX_SHADER_SOURCE =
            "\n            attribute vec2 aPosition;\n            attribute vec2 aTexCoord;\n            varying vec2 vTexCoord;\n            void main() {\n                gl_Position = vec4(aPosition, 0.0, 1.0);\n                vTexCoord = aTexCoord;\n            }\n        ";
    /**
     * Builds the sample coordinate in four steps whose order matters: scale about the center by
     * uFillScale, rotate by uRotation (only 90, 180 and 270 change anything), map the unit square
     * into the normalized crop box, then apply the SurfaceTexture matrix. For uRotation 90 the
     * point (0.2, 0.7) becomes (0.7, 0.8). With uCrop (0.25, 0, 0.75, 1), an x of 0 lands at 0.25
     * and an x of 0.5 stays at 0.5.
     */
    public static final String FRAGMENT_SHADER_SOURCE =
            "\n            #extension GL_OES_EGL_image_external : require\n            precision mediump float;\n            varying vec2 vTexCoord;\n            uniform samplerExternalOES sTexture;\n            uniform mat4 uTextureMatrix;\n            uniform vec4 uCrop;\n            uniform vec2 uFillScale;\n            uniform int uRotation;\n            void main() {\n                vec2 coord = vec2(0.5) + (vTexCoord - vec2(0.5)) * uFillScale;\n                if (uRotation == 90) {\n                    coord = vec2(coord.y, 1.0 - coord.x);\n                } else if (uRotation == 180) {\n                    coord = vec2(1.0 - coord.x, 1.0 - coord.y);\n                } else if (uRotation == 270) {\n                    coord = vec2(1.0 - coord.y, coord.x);\n                }\n                coord = uCrop.xy + coord * (uCrop.zw - uCrop.xy);\n                gl_FragColor = texture2D(sTexture, (uTextureMatrix * vec4(coord, 0.0, 1.0)).xy);\n            }\n        ";
    public static final Companion COMPANION = new Companion();
    public final SurfaceTexture outputSurfaceTexture;
    public final HandlerThread renderThread;
    public final Handler renderHandler;
    /**
     * Texture transform from the input SurfaceTexture, refreshed each time a frame is latched and
     * uploaded as uTextureMatrix in draw.
     */
    public final float[] transformMatrix;
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer texCoordBuffer;
    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;
    public SurfaceTexture inputSurfaceTexture;
    public Surface inputSurface;
    public int textureId;
    public int program;
    public int positionLocation;
    public int texCoordLocation;
    public int textureMatrixLocation;
    public int cropLocation;
    public int fillScaleLocation;
    public int rotationLocation;
    /**
     * Set once by release; the setters, updateFrame and draw all do nothing once it is true.
     */
    public boolean released;
    /**
     * Set by the frame listener and cleared when updateFrame latches. If no input size is known
     * yet, it stays set and the frame is latched on a later callback.
     */
    public boolean frameAvailable;
    /**
     * Becomes true after the first latched frame; draw refuses to run before it, so a viewport
     * change before any frame only resizes the buffer.
     */
    public boolean hasFrame;
    public int inputWidth;
    public int inputHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * contentRotation is the camera rotation alone and decides which crop side counts as width for
     * the fill scale; renderRotation adds the sensor correction and is what the shader rotates by.
     */
    public int contentRotation;
    public int renderRotation;
    /**
     * Last size pushed to the output buffer, kept so updateBufferSize only resets it when the size
     * actually changes.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Crop in input pixels; draw divides it by inputWidth and inputHeight, so it must match the
     * size set alongside it.
     */
    public Rect cropRect;

    /**
     * Starts the render thread, then blocks up to two seconds while initGl runs on it, so any EGL
     * or GL setup failure is thrown from this constructor.
     */
    public PreviewTextureRenderer(SurfaceTexture outputSurfaceTexture) {
        this.outputSurfaceTexture = outputSurfaceTexture;
        HandlerThread thread = new HandlerThread("ExamplePreviewRenderer");
        thread.start();
        this.renderThread = thread;
        this.renderHandler = new Handler(thread.getLooper());
        this.cropRect = new Rect();
        this.transformMatrix = new float[16];
        this.vertexBuffer = COMPANION.toDirectFloatBuffer(new float[] {});
        this.texCoordBuffer = COMPANION.toDirectFloatBuffer(new float[] {});
        runOnRenderThread(() -> {
            initGl();
        });
    }

    /**
     * Null until initGl has run; once the constructor returns, this is the surface producers write
     * frames into.
     */
    public final Surface getInputSurface() {
        return this.inputSurface;
    }

    /**
     * Posts without waiting, so the size applies only once the render thread reaches it. It resets
     * the crop to the full frame and sizes the input buffer to match. The output size is
     * recomputed, but nothing is drawn until the next frame arrives.
     */
    public final void setInputSize(final int width, final int height) {
        this.renderHandler.post(() -> {
            if (!this.released) {
                this.inputWidth = width;
                this.inputHeight = height;
                this.cropRect = new Rect(0, 0, width, height);
                this.inputSurfaceTexture.setDefaultBufferSize(width, height);
                this.updateBufferSize();
                Log.d("", "renderer input=" + width + "" + height);
            }
        });
    }

    /**
     * Non-positive sizes are ignored. Unlike the other setters, this one waits for the render
     * thread. It redraws the last latched frame when the view size or the derived output size
     * changed, so a resize shows at once.
     */
    public final void setViewport(final int width, final int height) {
        if (width > 0 && height > 0) {
            this.runOnRenderThread(() -> {
                if (this.released) {
                    return;
                }
                boolean viewportChanged = this.viewWidth != width || this.viewHeight != height;
                this.viewWidth = width;
                this.viewHeight = height;
                boolean bufferChanged = this.updateBufferSize();
                if (viewportChanged || bufferChanged) {
                    if (this.hasFrame) {
                        this.draw();
                    }
                }

                this.logTransform("viewportChanged");
            });
        }
    }

    /**
     * Sets source size, crop and both rotations in one posted task, so draw never sees them half
     * updated. Example: rotation 90 with sensor 90 gives correction normalize(270) = 270,
     * contentRotation 90 and renderRotation normalize(360) = 0. With sensor 0, the correction is 0
     * and renderRotation stays 90.
     */
    public final void setFrameGeometry(
            final int sourceWidth,
            final int sourceHeight,
            final Rect cropRect,
            final int rotationDegrees,
            final int sensorRotationDegrees
    ) {
        this.renderHandler.post(() -> {
            if (!this.released) {
                this.inputWidth = sourceWidth;
                this.inputHeight = sourceHeight;
                // Copied so later changes to the caller's Rect do not reach the render thread.
                this.cropRect = new Rect(cropRect);
                this.contentRotation = this.normalizeDegrees(rotationDegrees);
                int displayCorrection = this.normalizeDegrees(360 - sensorRotationDegrees);
                this.renderRotation = this.normalizeDegrees(rotationDegrees + displayCorrection);
                this.updateBufferSize();
                this.logTransform("cameraRotation=" + rotationDegrees + " sensorRotation=" + sensorRotationDegrees + " correction=" + displayCorrection);
            }
        });
    }

    public final void release() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        this.renderHandler.post(() -> {
            if (!this.released) {
                this.released = true;
                // Detached first so no new frame callback arrives while the surfaces and GL
                // objects below are destroyed.
                this.inputSurfaceTexture.setOnFrameAvailableListener(null);
                this.inputSurface.release();
                this.inputSurfaceTexture.release();
                GLES20.glDeleteProgram(this.program);
                GLES20.glDeleteTextures(1, new int[] { this.textureId }, 0);
                EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
                EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
                EGL14.eglTerminate(this.eglDisplay);
                Log.d("", "renderer released");
            }

            // Counted down before quitSafely, so the waiting caller is freed even when teardown
            // was skipped because released was already set.
            latch.countDown();
            this.renderThread.quitSafely();
        });
        latch.await(2L, TimeUnit.SECONDS);
    }

    /**
     * Runs on the render thread from the constructor. Each EGL step throws IllegalStateException
     * on failure, and the GL setup after makeCurrent needs the context bound to this thread.
     */
    public final void initGl() {
        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (EGL14.EGL_NO_DISPLAY.equals(this.eglDisplay)) {
            throw new IllegalStateException("Unable to acquire EGL display");
        } else {
            int[] version = new int[2];
            // Writes the major and minor EGL version into version[0] and version[1].
            if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
                throw new IllegalStateException("Unable to initialize EGL");
            } else {
                int[] configAttributes = new int[] {};
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // Asks for at most one matching config; a null configs[0] afterwards means none
                // matched.
                if (!EGL14.eglChooseConfig(this.eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)) {
                    throw new IllegalStateException("Unable to choose EGL config");
                } else {
                    EGLConfig config = configs[0];
                    if (config == null) {
                        throw new IllegalStateException("No EGL config available");
                    } else {
                        // Requests an OpenGL ES 2 context, matching the GLES20 calls and shaders
                        // used here.
                        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, config, EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
                        if (EGL14.EGL_NO_CONTEXT.equals(this.eglContext)) {
                            throw new IllegalStateException("Unable to create EGL context");
                        } else {
                            // A temporary Surface wraps the output SurfaceTexture to create the
                            // EGL window surface that draw presents with eglSwapBuffers.
                            Surface outputSurface = new Surface(this.outputSurfaceTexture);
                            this.eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, config, outputSurface, new int[]{EGL14.EGL_NONE}, 0);
                            outputSurface.release();
                            if (EGL14.EGL_NO_SURFACE.equals(this.eglSurface)) {
                                throw new IllegalStateException("Unable to create EGL output surface");
                            }

                            this.makeCurrent();
                            this.textureId = this.createTexture();
                            // Bound to the external texture created just above, so updateTexImage
                            // fills that texture with whatever producers write through
                            // inputSurface.
                            this.inputSurfaceTexture = new SurfaceTexture(this.textureId);
                            this.inputSurface = new Surface(this.inputSurfaceTexture);
                            // The listener is given renderHandler, so it runs on the render thread
                            // where the context is current and updateFrame can latch immediately.
                            this.inputSurfaceTexture.setOnFrameAvailableListener((SurfaceTexture texture) -> {
                                this.frameAvailable = true;
                                this.updateFrame();
                            }, this.renderHandler);
                            this.program = this.createProgram(VERTEX_SHADER_SOURCE, FRAGMENT_SHADER_SOURCE);
                            // Locations are looked up once here and reused by every draw.
                            this.positionLocation = GLES20.glGetAttribLocation(this.program, "aPosition");
                            this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "");
                            this.textureMatrixLocation = GLES20.glGetUniformLocation(this.program, "uTextureMatrix");
                            this.cropLocation = GLES20.glGetUniformLocation(this.program, "uCrop");
                            this.fillScaleLocation = GLES20.glGetUniformLocation(this.program, "uFillScale");
                            this.rotationLocation = GLES20.glGetUniformLocation(this.program, "uRotation");
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates one external OES texture, the target SurfaceTexture needs, with linear filtering and
     * edge clamping so samples at crop borders do not wrap to the opposite side.
     */
    public final int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Links both compiled shaders and throws IllegalStateException if linking fails. Deleting
     * attached shaders after a good link only flags them, and they are freed together with the
     * program.
     */
    public final int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = this.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = this.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Unable to link renderer program");
        } else {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return program;
        }
    }

    /**
     * Returns a compiled shader handle or throws IllegalStateException; the driver's info log is
     * not read.
     */
    public final int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Unable to compile renderer shader");
        } else {
            return shader;
        }
    }

    /**
     * Runs on each frame callback: latches the newest frame into the texture, copies its transform
     * and draws. The size check keeps frames unconsumed until an input size is known.
     */
    public final void updateFrame() {
        if (!this.released && this.frameAvailable && this.inputWidth > 0 && this.inputHeight > 0) {
            this.frameAvailable = false;
            this.makeCurrent();
            this.inputSurfaceTexture.updateTexImage();
            this.inputSurfaceTexture.getTransformMatrix(this.transformMatrix);
            this.hasFrame = true;
            this.draw();
        }
    }

    /**
     * Clears to opaque black, binds program, vertex arrays and texture, uploads the uniforms and
     * presents with eglSwapBuffers. Example: a 1920x1080 crop with contentRotation 0 into a
     * 1080x1080 output gives contentRatio 1.778 and outputRatio 1. So scaleX = 0.5625 and scaleY =
     * 1, and the shader samples x from 0.21875 to 0.78125, the centered square.
     */
    public final void draw() {
        if (!this.released && this.hasFrame && this.inputWidth > 0 && this.inputHeight > 0) {
            this.makeCurrent();
            int outputWidth = this.getOutputWidth();
            int outputHeight = this.getOutputHeight();
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(this.program);
            this.vertexBuffer.position(0);
            GLES20.glEnableVertexAttribArray(this.positionLocation);
            GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
            this.texCoordBuffer.position(0);
            GLES20.glEnableVertexAttribArray(this.texCoordLocation);
            GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
            GLES20.glUniformMatrix4fv(this.textureMatrixLocation, 1, false, this.transformMatrix, 0);
            // Sent as normalized left, top, right, bottom; a 1920x1080 input with crop (240, 0,
            // 1680, 1080) gives (0.125, 0, 0.875, 1).
            GLES20.glUniform4f(this.cropLocation, (float)this.cropRect.left / (float)this.inputWidth, (float)this.cropRect.top / (float)this.inputHeight, (float)this.cropRect.right / (float)this.inputWidth, (float)this.cropRect.bottom / (float)this.inputHeight);
            float outputRatio = (float)outputWidth / (float)outputHeight;
            float cropWidth = (float)this.cropRect.width();
            float cropHeight = (float)this.cropRect.height();
            // Content sides swap when the crop is shown rotated by a quarter turn.
            boolean quarterTurn = this.contentRotation == 90 || this.contentRotation == 270;
            float contentRatio = (quarterTurn ? cropHeight : cropWidth) / (quarterTurn ? cropWidth : cropHeight);
            // Fill-center shrinks only the axis on which the content is relatively wider, so the
            // output is covered with no bars and the excess is cut evenly from both sides. Equal
            // ratios leave both scales at 1.
            float scaleX = outputRatio < contentRatio ? outputRatio / contentRatio : 1.0F;
            float scaleY = outputRatio > contentRatio ? contentRatio / outputRatio : 1.0F;

            GLES20.glUniform2f(this.fillScaleLocation, scaleX, scaleY);
            // The shader rotates by renderRotation, while the aspect above uses contentRotation.
            GLES20.glUniform1i(this.rotationLocation, this.renderRotation);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(this.positionLocation);
            GLES20.glDisableVertexAttribArray(this.texCoordLocation);
            EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
        }
    }

    /**
     * Pushes the derived output size to the output buffer and returns true only when it differs
     * from the last size pushed. While the input size is unknown, it changes nothing and returns
     * false.
     */
    public final boolean updateBufferSize() {
        if (this.inputWidth > 0 && this.inputHeight > 0) {
            int outputWidth = this.getOutputWidth();
            int outputHeight = this.getOutputHeight();
            if (this.surfaceWidth != outputWidth || this.surfaceHeight != outputHeight) {
                this.outputSurfaceTexture.setDefaultBufferSize(outputWidth, outputHeight);
                this.surfaceWidth = outputWidth;
                this.surfaceHeight = outputHeight;
                return true;
            }
        }

        return false;
    }

    /**
     * The view width wins once set. Otherwise the input size is used, swapped for a 90 or 270
     * renderRotation, so a 1920x1080 input at 90 gives width 1080.
     */
    public final int getOutputWidth() {
        if (this.viewWidth > 0) {
            return this.viewWidth;
        } else {
            return this.renderRotation != 90 && this.renderRotation != 270 ? this.inputWidth : this.inputHeight;
        }
    }

    /**
     * Mirrors getOutputWidth: a 1920x1080 input at renderRotation 90 with no view size gives
     * height 1920.
     */
    public final int getOutputHeight() {
        if (this.viewHeight > 0) {
            return this.viewHeight;
        } else {
            return this.renderRotation != 90 && this.renderRotation != 270 ? this.inputHeight : this.inputWidth;
        }
    }

    /**
     * Maps any int, negatives included, into 0..359: -90 % 360 is -90, plus 360 gives 270, and 450
     * gives 90.
     */
    public final int normalizeDegrees(int degrees) {
        return (degrees % 360 + 360) % 360;
    }

    /**
     * Binds the context and output surface to the calling thread; updateFrame and draw call it
     * before their GL work, and a failure throws.
     */
    public final void makeCurrent() {
        if (!EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
            throw new IllegalStateException("Unable to make EGL context current");
        }
    }

    /**
     * Recomputes the fill scale draw uses, for the debug log only. It is skipped while the input
     * size is unknown or the crop is empty, which keeps the division by content height away from
     * zero.
     */
    public final void logTransform(String reason) {
        if (this.inputWidth > 0 && this.inputHeight > 0 && !this.cropRect.isEmpty()) {
            int outputWidth = this.getOutputWidth();
            int outputHeight = this.getOutputHeight();
            float contentWidth;
            float contentHeight;
            if (this.contentRotation != 90 && this.contentRotation != 270) {
                contentWidth = (float)this.cropRect.width();
            } else {
                contentWidth = (float)this.cropRect.height();
            }

            if (this.contentRotation != 90 && this.contentRotation != 270) {
                contentHeight = (float)this.cropRect.height();
            } else {
                contentHeight = (float)this.cropRect.width();
            }

            float contentRatio = contentWidth / contentHeight;
            float outputRatio = (float)outputWidth / (float)outputHeight;
            float scaleX = 1.0F;
            float scaleY;
            if (outputRatio < contentRatio) {
                scaleX = outputRatio / contentRatio;
            }

            scaleY = 1.0F;
            if (outputRatio > contentRatio) {
                scaleY = contentRatio / outputRatio;
            }

            Log.d("", "renderer transform " + reason + " source=" + this.inputWidth + "" + this.inputHeight + " crop=" + this.cropRect + " contentRotation=" + this.contentRotation + " renderRotation=" + this.renderRotation + " output=" + outputWidth + "" + outputHeight + " contentAspect=" + contentRatio + " viewportAspect=" + outputRatio + " scaleType=FILL_CENTER fillScale=" + scaleX + "" + scaleY);
        }
    }

    /**
     * Runs the action on the render thread and waits up to two seconds for it,
     * rethrowing anything the action threw.
     */
    public final void runOnRenderThread(Runnable action) {
        // Must not be called on the render thread itself: the posted action would queue behind the
        // blocked await, and the call would time out.
        try {
            CountDownLatch latch = new CountDownLatch(1);
            Throwable[] error = new Throwable[1];
            this.renderHandler.post(() -> {
                try {
                    action.run();
                } catch (Throwable e) {
                    error[0] = e;
                }

                latch.countDown();
            });
            // A timeout throws here even though the action may still run later on the render
            // thread.
            if (!latch.await(2L, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Timed out creating preview renderer");
            } else {
                Throwable failure = error[0];
                if (failure != null) {
                    throw failure;
                }
            }
        } catch (Throwable e) {
            // Checked exceptions from the action come out unwrapped, letting this method omit a
            // throws clause.
            throw rethrow(e);
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is; the return
        // type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Allocates 4 bytes per float in native byte order for GL vertex reads, and rewinds to
         * position 0 so reads start at the first value.
         */
        public final FloatBuffer toDirectFloatBuffer(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values);
            buffer.position(0);
            return buffer;
        }
    }
}
