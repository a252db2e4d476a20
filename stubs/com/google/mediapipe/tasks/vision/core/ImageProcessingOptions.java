// Stand-in for MediaPipe's ImageProcessingOptions: the clockwise rotation, in degrees, to apply
// to the image before inference (a multiple of 90, positive or negative).
package com.google.mediapipe.tasks.vision.core;

public final class ImageProcessingOptions {
    private final int rotationDegrees;

    private ImageProcessingOptions(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int rotationDegrees() {
        return rotationDegrees;
    }

    public static final class Builder {
        private int rotationDegrees;

        private Builder() {
        }

        public Builder setRotationDegrees(int rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
            return this;
        }

        public ImageProcessingOptions build() {
            if (rotationDegrees % 90 != 0) {
                throw new IllegalArgumentException("Expected rotation to be a multiple of 90°.");
            }
            return new ImageProcessingOptions(rotationDegrees);
        }
    }
}
