// Stand-in for CameraX's PreviewView: a FrameLayout whose SurfaceProvider gives each request a
// Surface of the view's own SurfaceTexture, released when the camera is done with it.
package androidx.camera.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;

public final class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = this::onSurfaceRequested;
    private ScaleType scaleType = ScaleType.FILL_CENTER;

    public PreviewView(Context context) {
        super(context);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    private void onSurfaceRequested(SurfaceRequest request) {
        Size size = request.getResolution();
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        Surface surface = new Surface(texture);
        request.provideSurface(surface, getContext().getMainExecutor(), result -> {
            surface.release();
            texture.release();
        });
    }

    /** How the preview fills the view; only the scale type callers use. */
    public enum ScaleType {
        FILL_CENTER
    }
}
