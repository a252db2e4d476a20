// Stand-in for MediaPipe's BaseOptions: names the model asset a task loads.
package com.google.mediapipe.tasks.core;

import java.util.Optional;

/**
 * Only a model asset path can be set here, whereas MediaPipe's builder also takes a model buffer
 * or file descriptor.
 */
public final class BaseOptions {
    private final String modelAssetPath;

    private BaseOptions(String modelAssetPath) {
        this.modelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Optional<String> modelAssetPath() {
        return Optional.ofNullable(modelAssetPath);
    }

    public static final class Builder {
        private String modelAssetPath;

        private Builder() {
        }

        public Builder setModelAssetPath(String modelAssetPath) {
            this.modelAssetPath = modelAssetPath;
            return this;
        }

        public BaseOptions build() {
            if (modelAssetPath == null) {
                throw new IllegalArgumentException("Please specify the model asset path.");
            }
            return new BaseOptions(modelAssetPath);
        }
    }
}
