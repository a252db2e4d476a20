// Stand-in for MediaPipe's FaceLandmarkerResult: landmarks per face, optional 4x4 transformation
// matrixes per face (float[16], column-major as MediaPipe packs a matrix) and the result's timestamp.
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Holds landmarks for each face, optional matrixes and a timestamp, but no face blendshapes, which
 * MediaPipe's result also offers.
 */
public final class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;
    private final Optional<List<float[]>> facialTransformationMatrixes;
    private final long timestampMs;

    private FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks,
            Optional<List<float[]>> facialTransformationMatrixes, long timestampMs) {
        this.faceLandmarks = faceLandmarks;
        this.facialTransformationMatrixes = facialTransformationMatrixes;
        this.timestampMs = timestampMs;
    }

    public static FaceLandmarkerResult create(List<List<NormalizedLandmark>> faceLandmarks,
            Optional<List<float[]>> facialTransformationMatrixes, long timestampMs) {
        List<List<NormalizedLandmark>> faces = new ArrayList<>();
        for (List<NormalizedLandmark> face : faceLandmarks) {
            faces.add(Collections.unmodifiableList(new ArrayList<>(face)));
        }
        return new FaceLandmarkerResult(Collections.unmodifiableList(faces),
                facialTransformationMatrixes.map(m -> Collections.unmodifiableList(new ArrayList<>(m))),
                timestampMs);
    }

    public List<List<NormalizedLandmark>> faceLandmarks() {
        return faceLandmarks;
    }

    public Optional<List<float[]>> facialTransformationMatrixes() {
        return facialTransformationMatrixes;
    }

    public long timestampMs() {
        return timestampMs;
    }
}
