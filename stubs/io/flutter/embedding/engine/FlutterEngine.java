// Stand-in for Flutter's FlutterEngine: no Dart VM and no renderer. It holds the messenger (with the
// Dart side's end), the plugins, the platform view registry, a texture registry of SurfaceTextures
// and the asset lookup, and hands the last ones to plugins through their binding.
package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        // Plugins get the application context, as in Flutter.
        Context applicationContext = context.getApplicationContext();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                applicationContext != null ? applicationContext : context, dartExecutor,
                new Textures(), platformViewRegistry, new Assets());
        this.plugins = new PluginRegistry(binding);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    // Detaches and forgets every plugin and disposes the platform views still shown.
    public void destroy() {
        plugins.removeAll();
        platformViewRegistry.disposeAll();
    }

    // Texture ids rise from 0; each entry owns a new SurfaceTexture, released once.
    private static final class Textures implements TextureRegistry {
        private final AtomicLong nextId = new AtomicLong();

        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            long id = nextId.getAndIncrement();
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            return new SurfaceTextureEntry() {
                private boolean released;

                @Override
                public SurfaceTexture surfaceTexture() {
                    return surfaceTexture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public synchronized void release() {
                    if (!released) {
                        released = true;
                        surfaceTexture.release();
                    }
                }
            };
        }
    }

    // Flutter's assets lie under "flutter_assets/" among the app's Android assets; a package's
    // under "flutter_assets/packages/<package>/".
    private static final class Assets implements FlutterPlugin.FlutterAssets {
        @Override
        public String getAssetFilePathByName(String assetFileName) {
            return "flutter_assets/" + assetFileName;
        }

        @Override
        public String getAssetFilePathByName(String assetFileName, String packageName) {
            return getAssetFilePathByName("packages/" + packageName + "/" + assetFileName);
        }
    }
}
