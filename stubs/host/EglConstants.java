// Host stand-in: Android's native class init of android.opengl.EGL14, which Robolectric lacks.
// On a device the init sets EGL_NO_DISPLAY, EGL_NO_CONTEXT and EGL_NO_SURFACE to handle-0
// objects; under Robolectric they stay null and any EGL_NO_*.equals(...) check throws.
// Robolectric's own EGL14 and GLES20 shadows answer the calls themselves.
package host;

import android.opengl.EGL14;

import java.lang.reflect.Constructor;

public final class EglConstants {
    private EglConstants() {
    }

    public static void install() {
        try {
            EGL14.EGL_NO_DISPLAY = handleZero(android.opengl.EGLDisplay.class);
            EGL14.EGL_NO_CONTEXT = handleZero(android.opengl.EGLContext.class);
            EGL14.EGL_NO_SURFACE = handleZero(android.opengl.EGLSurface.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot set EGL14's constants", e);
        }
    }

    private static <T> T handleZero(Class<T> type) throws ReflectiveOperationException {
        Constructor<T> constructor = type.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(0L);
    }
}
