// Stand-in for CameraX's ResolutionStrategy: a bound size, which the plain camera device uses as
// its buffer size exactly (no fallback is ever needed).
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;

    private final Size boundSize;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
    }

    public Size getBoundSize() {
        return boundSize;
    }
}
