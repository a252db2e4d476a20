package camera;

import android.content.Context;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * What this device's camera plugin can do.
 */
public final class CameraCapabilities {
    public static final CameraCapabilities INSTANCE;

    // Detection needs MediaPipe, which is off on x86 and x86_64; the context is not consulted.
    public final boolean isSupported(@org.jetbrains.annotations.Nullable Context context) {
        return MediaPipeSupport.INSTANCE.isSupported();
    }

    // The same keys as the other camera plugins' getCapabilities answer.
    @org.jetbrains.annotations.NotNull
    @SuppressWarnings("unchecked")
    public final Map<String, Boolean> describe(@org.jetbrains.annotations.Nullable Context context) {
        boolean supported = this.isSupported(context);
        return MapsKt.mapOf(
                TuplesKt.to("supportsImageDetection", supported),
                TuplesKt.to("supportsRealtimeDetection", supported),
                TuplesKt.to("supportsTakePicture", true));
    }

    static {
        CameraCapabilities capabilities = new CameraCapabilities();
        INSTANCE = capabilities;
    }
}
