package camera;

import android.content.Context;
import android.view.View;

import androidx.camera.view.PreviewView;

import e5.v_2;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import pn.l_2;
import pn.m_2;

import qj.m0_2;

/**
 * Platform-view preview with its own CameraController and PreviewView. It does not use the
 * plugin's CameraManager or texture.
 */
public final class CameraPreviewView implements PlatformView {
   @l_2
   public final PreviewView previewView;
   @l_2
   public final CameraController controller;

   public CameraPreviewView(@l_2 Context context, @l_2 v_2 lifecycleOwner, @m_2 Map<String, ? extends Object> creationParams) {
      m0_2.p(context, "context");
      m0_2.p(lifecycleOwner, "lifecycleOwner");
      this.previewView = new PreviewView(context);
      // FILL_CENTER fills the view and crops the overflow instead of letterboxing.
      this.previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
      this.controller = new CameraController(context, lifecycleOwner, this.previewView);
      // Params may be null or hold non-numeric values. Direction then defaults to 0 (any nonzero
      // becomes 1) and resolution to 2, the same as initialize.
      Object direction = creationParams != null ? creationParams.get("direction") : null;
      int directionValue = direction instanceof Number ? ((Number)direction).intValue() : 0;
      Object resolution = creationParams != null ? creationParams.get("resolution") : null;
      Number resolutionNumber = resolution instanceof Number ? (Number)resolution : null;
      int resolutionValue = resolutionNumber != null ? resolutionNumber.intValue() : 2;
      this.controller.configure(directionValue != 0 ? 1 : 0, resolutionValue);
   }

   @Override
   @l_2
   public View getView() {
      return this.previewView;
   }

   @Override
   public void dispose() {
      // Tied to the platform view's lifetime, not to the plugin's dispose call.
      this.controller.shutdown();
   }
}
