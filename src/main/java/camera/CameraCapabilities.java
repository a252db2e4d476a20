package camera;

import android.content.Context;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * What this device's camera plugin can do. Written as Kotlin compiles an object whose methods take
 * a defaulted context, so the plugin calls the static $default forms.
 */
public final class CameraCapabilities {
    public static final CameraCapabilities INSTANCE;

    // Detection needs MediaPipe, which is off on x86 and x86_64; the context is not consulted.
    public final boolean isSupported(@org.jetbrains.annotations.Nullable Context context) {
        return MediaPipeSupport.INSTANCE.isSupported();
    }

    // Uses a null context when bit 1 of the mask is set; the marker is ignored.
    public static boolean isSupported$default(CameraCapabilities capabilities, Context context, int defaultMask, Object marker) {
        if ((defaultMask & 1) != 0) {
            context = null;
        }

        return capabilities.isSupported(context);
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

    // Uses a null context when bit 1 of the mask is set; the marker is ignored.
    public static Map<String, Boolean> describe$default(CameraCapabilities capabilities, Context context, int defaultMask, Object marker) {
        if ((defaultMask & 1) != 0) {
            context = null;
        }

        return capabilities.describe(context);
    }

    static {
        CameraCapabilities capabilities = new CameraCapabilities();
        INSTANCE = capabilities;
    }
}
