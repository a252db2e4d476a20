package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin list, in the form the Flutter tool writes it. FlutterActivity's
 * configureFlutterEngine finds this class by reflection. pelsator.camera.PelsatorCameraPlugin is
 * not listed: its channel belongs to the fuller camera.CameraPlugin.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new camera.CameraPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin pelsator_camera, camera.CameraPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.camera.CameraOhosPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin pelsator_camera_ohos, app.camera.CameraOhosPlugin", e);
        }
    }
}
