// Stand-in for MediaPipe's FaceLandmarker. No face model runs here: the "face" is the box around
// the pixels that differ from the top-left pixel of the image, turned clockwise by the processing
// options' rotation. A found face has five landmarks, the box's centre and then its top-left,
// top-right, bottom-right and bottom-left corners in the turned image, z 0, reported as MediaPipe
// projects landmarks back: normalized to the input image as it was handed in; and, when the
// options ask for them, an identity transformation matrix. An image of one colour has no face.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.BaseVisionTaskApi;
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class FaceLandmarker extends BaseVisionTaskApi {
    private final FaceLandmarkerOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        super(options.runningMode);
        this.options = options;
    }

    /** Reads the model asset from the context's assets; a missing asset throws. */
    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        String path = options.baseOptions.modelAssetPath().get();
        try (InputStream in = context.getAssets().open(path)) {
            in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open the model asset " + path + ": " + e, e);
        }
        return new FaceLandmarker(options);
    }

    public FaceLandmarkerResult detect(MPImage image) {
        return detect(image, ImageProcessingOptions.builder().build());
    }

    public FaceLandmarkerResult detect(MPImage image, ImageProcessingOptions imageProcessingOptions) {
        checkUsable(RunningMode.IMAGE);
        return find(image, imageProcessingOptions.rotationDegrees(), 0);
    }

    public void detectAsync(MPImage image, long timestampMs) {
        detectAsync(image, ImageProcessingOptions.builder().build(), timestampMs);
    }

    /** Hands the result to the result listener on the calling thread. */
    public void detectAsync(MPImage image, ImageProcessingOptions imageProcessingOptions, long timestampMs) {
        checkUsable(RunningMode.LIVE_STREAM);
        synchronized (this) {
            if (timestampMs <= lastTimestampMs) {
                throw new IllegalArgumentException("Input timestamp must be monotonically increasing: "
                        + timestampMs + " after " + lastTimestampMs + ".");
            }
            lastTimestampMs = timestampMs;
        }
        FaceLandmarkerResult result;
        try {
            result = find(image, imageProcessingOptions.rotationDegrees(), timestampMs);
        } catch (RuntimeException e) {
            // A frame that cannot be read is a graph error, reported through the error listener.
            if (options.errorListener == null) {
                throw e;
            }
            options.errorListener.onError(e);
            return;
        }
        options.resultListener.run(result, image);
    }

    private FaceLandmarkerResult find(MPImage image, int rotationDegrees, long timestampMs) {
        Bitmap bitmap = BitmapExtractor.extract(image);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        int minX = width;
        int minY = height;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != background) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        List<List<NormalizedLandmark>> faces = new ArrayList<>();
        List<float[]> matrixes = new ArrayList<>();
        if (maxX >= 0) {
            // The box's edges in pixel-edge coordinates of the unturned image: [left, right) x [top, bottom).
            float left = minX;
            float top = minY;
            float right = maxX + 1;
            float bottom = maxY + 1;
            // Turned clockwise, a point (x, y) of a w x h image lands at (h - y, x) of an h x w one.
            int turns = ((rotationDegrees / 90) % 4 + 4) % 4;
            float w = width;
            float h = height;
            for (int i = 0; i < turns; i++) {
                float newLeft = h - bottom;
                float newRight = h - top;
                top = left;
                bottom = right;
                left = newLeft;
                right = newRight;
                float swap = w;
                w = h;
                h = swap;
            }
            float x0 = left / w;
            float x1 = right / w;
            float y0 = top / h;
            float y1 = bottom / h;
            float[][] points = {{(x0 + x1) / 2f, (y0 + y1) / 2f}, {x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
            List<NormalizedLandmark> face = new ArrayList<>();
            for (float[] point : points) {
                float u = point[0];
                float v = point[1];
                // Back to the input image: a turned point (u, v) came from (v, 1 - u).
                for (int i = 0; i < turns; i++) {
                    float x = v;
                    v = 1f - u;
                    u = x;
                }
                face.add(NormalizedLandmark.create(u, v, 0f));
            }
            faces.add(face);
            matrixes.add(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        }
        return FaceLandmarkerResult.create(faces,
                options.outputFacialTransformationMatrixes ? Optional.of(matrixes) : Optional.empty(),
                timestampMs);
    }

    public static final class FaceLandmarkerOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final boolean outputFacialTransformationMatrixes;
        final OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> resultListener;
        final ErrorListener errorListener;

        private FaceLandmarkerOptions(Builder builder) {
            this.baseOptions = builder.baseOptions;
            this.runningMode = builder.runningMode;
            this.outputFacialTransformationMatrixes = builder.outputFacialTransformationMatrixes;
            this.resultListener = builder.resultListener;
            this.errorListener = builder.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * The face count and confidence thresholds are accepted and not kept: there is no model
         * here to apply them to, and at most one face is found.
         */
        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private boolean outputFacialTransformationMatrixes;
            private OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> resultListener;
            private ErrorListener errorListener;

            private Builder() {
            }

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                this.runningMode = runningMode;
                return this;
            }

            public Builder setNumFaces(Integer numFaces) {
                return this;
            }

            public Builder setMinFaceDetectionConfidence(Float minFaceDetectionConfidence) {
                return this;
            }

            public Builder setMinFacePresenceConfidence(Float minFacePresenceConfidence) {
                return this;
            }

            public Builder setMinTrackingConfidence(Float minTrackingConfidence) {
                return this;
            }

            public Builder setOutputFacialTransformationMatrixes(Boolean outputFacialTransformationMatrixes) {
                this.outputFacialTransformationMatrixes = outputFacialTransformationMatrixes;
                return this;
            }

            public Builder setResultListener(
                    OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> resultListener) {
                this.resultListener = resultListener;
                return this;
            }

            public Builder setErrorListener(ErrorListener errorListener) {
                this.errorListener = errorListener;
                return this;
            }

            public FaceLandmarkerOptions build() {
                if (baseOptions == null) {
                    throw new IllegalStateException("Missing required properties: baseOptions");
                }
                if (runningMode == RunningMode.LIVE_STREAM && resultListener == null) {
                    throw new IllegalArgumentException("The face landmarker is in the live stream mode, "
                            + "a user-defined result listener must be provided in FaceLandmarkerOptions.");
                }
                if (runningMode != RunningMode.LIVE_STREAM && resultListener != null) {
                    throw new IllegalArgumentException("The face landmarker is in the image or the video mode, "
                            + "a user-defined result listener shouldn't be provided in FaceLandmarkerOptions.");
                }
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
