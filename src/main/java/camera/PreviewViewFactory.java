package camera;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Makes the "pelsator_camera/preview_view" platform views. The lifecycle owner is asked for at
 * each create, since the activity can change while the plugin stays attached.
 */
public final class PreviewViewFactory extends PlatformViewFactory {
    public final Supplier<LifecycleOwner> ownerSupplier;

    public PreviewViewFactory(@org.jetbrains.annotations.NotNull Supplier<LifecycleOwner> ownerSupplier) {
        super(StandardMessageCodec.INSTANCE);
        this.ownerSupplier = ownerSupplier;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int viewId, Object args) {
        return new CameraPreviewView(context, this.ownerSupplier.get(), (Map<String, Object>) args);
    }
}
