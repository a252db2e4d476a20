/*
 * Shows a CameraX PreviewView as a Flutter platform view, driven by its own CameraController
 * rather than the plugin's CameraManager. The constructor builds the view, binds the controller to
 * the lifecycle owner, and sets lens and resolution once from the creation parameters; dispose
 * shuts the controller down.
 */
package camera;

import android.content.Context;
import android.view.View;

import androidx.camera.core.CameraSelector;
import androidx.camera.view.PreviewView;

import androidx.lifecycle.LifecycleOwner;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class CameraPreviewView implements PlatformView {
   @NotNull
   public final PreviewView previewView;
   @NotNull
   public final CameraController controller;

   public CameraPreviewView(@NotNull Context context, @NotNull LifecycleOwner lifecycleOwner, @Nullable Map<String, ? extends Object> creationParams) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(lifecycleOwner, "lifecycleOwner");
      this.previewView = new PreviewView(context);
      // FILL_CENTER fills the whole view and keeps the aspect ratio, cropping whatever overflows.
      this.previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
      this.controller = new CameraController(context, lifecycleOwner, this.previewView);
      Object direction = creationParams != null ? creationParams.get("direction") : null;
      // A missing or non-numeric direction becomes 0, which selects the front lens. Fractions are
      // truncated, so 0.5 also means front while 1.0 means back.
      int directionValue = direction instanceof Number ? ((Number)direction).intValue() : 0;
      Object resolution = creationParams != null ? creationParams.get("resolution") : null;
      Number resolutionNumber = resolution instanceof Number ? (Number)resolution : null;
      // A missing or non-numeric resolution falls back to 2, the same default the plugin's
      // initialize uses.
      int resolutionValue = resolutionNumber != null ? resolutionNumber.intValue() : 2;
      this.controller.configure(directionValue != 0 ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT, resolutionValue);
   }

   @Override
   @NotNull
   public View getView() {
      return this.previewView;
   }

   @Override
   public void dispose() {
      this.controller.shutdown();
   }
}
