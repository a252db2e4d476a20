// Stand-in for Flutter's TextureRegistry: hands out SurfaceTextures under texture ids. The engine
// holds the implementation; nothing is drawn on the Dart side.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface TextureEntry {
        long id();

        void release();
    }

    interface SurfaceTextureEntry extends TextureEntry {
        SurfaceTexture surfaceTexture();
    }
}
