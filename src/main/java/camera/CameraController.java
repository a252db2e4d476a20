/*
 * Shows a live camera preview in a PreviewView. configure asks for the process camera provider;
 * once it is ready on the main executor, configure builds a Preview sized from a resolution level
 * and binds it to the lifecycle owner with the chosen lens. It then keeps both the provider and
 * the preview. shutdown unbinds that preview and sets a flag, so a provider arriving later binds
 * nothing.
 */
package camera;

import android.content.Context;
import android.util.Log;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Binds one CameraX Preview to a PreviewView for the platform-view preview. It works apart from
 * CameraManager: it has no analysis, capture or texture.
 */
public final class CameraController {
    public final Context context;
    public final LifecycleOwner lifecycleOwner;
    public final PreviewView previewView;
    public ProcessCameraProvider cameraProvider;
    public Preview preview;
    // Set by shutdown; a provider that becomes ready afterwards binds nothing.
    public boolean shutDown;

    public CameraController(@org.jetbrains.annotations.NotNull Context context, @org.jetbrains.annotations.NotNull LifecycleOwner lifecycleOwner, @org.jetbrains.annotations.NotNull PreviewView previewView) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.previewView = previewView;
    }

    // lensFacing: 0 front, 1 back. resolution: the level of CameraManager's table.
    public final void configure(int lensFacing, int resolution) {
        // The provider comes asynchronously; the listener below runs on the context's main
        // executor once the future completes.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this.context);
        future.addListener(() -> {
            // A shutdown between this call and the provider's readiness leaves the camera unbound.
            if (this.shutDown) {
                return;
            }
            try {
                ProcessCameraProvider provider = future.get();
                CameraSelector selector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
                Size targetSize = targetSize(resolution);
                // The resolution strategy asks for the target size, or the closest one above it
                // and then below it when the camera has no exact match.
                ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
                        .setAspectRatioStrategy(targetSize.getWidth() > targetSize.getHeight()
                                ? AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                                : AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(new ResolutionStrategy(targetSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build();
                Preview newPreview = new Preview.Builder().setResolutionSelector(resolutionSelector).build();
                newPreview.setSurfaceProvider(this.previewView.getSurfaceProvider());
                // Binding ties the preview to the owner's lifecycle, so CameraX starts and stops
                // it along with that lifecycle.
                provider.bindToLifecycle(this.lifecycleOwner, selector, newPreview);
                // Stored only after a successful bind, so shutdown never unbinds a preview that
                // was not bound.
                this.cameraProvider = provider;
                this.preview = newPreview;
                Log.d("AppCamera", "Preview view bound: lens=" + lensFacing + " target=" + targetSize);
            } catch (Exception e) {
                // A failure is logged and not reported further; the fields keep their earlier
                // values.
                Log.e("AppCamera", "Preview view bind failed", e);
            }
        }, ContextCompat.getMainExecutor(this.context));
    }

    public final void shutdown() {
        this.shutDown = true;
        // Without a successful bind there is nothing to unbind; the flag above still stops pending
        // binds.
        if (this.cameraProvider != null && this.preview != null) {
            this.cameraProvider.unbind(this.preview);
        }
        this.preview = null;
    }

    // The same sizes as CameraManager's resolution table.
    private static Size targetSize(int resolution) {
        // Levels 0, 3 and 4 have their own sizes; 1, 2 and any other value fall back to 1280x720.
        switch (resolution) {
            case 0:
                return new Size(640, 480);
            case 3:
                return new Size(1920, 1080);
            case 4:
                return new Size(3840, 2160);
            default:
                return new Size(1280, 720);
        }
    }
}
