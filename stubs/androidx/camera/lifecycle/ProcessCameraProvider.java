// Stand-in for CameraX's ProcessCameraProvider: binds use cases to the plain camera device's back
// or front lens for a LifecycleOwner, until they are unbound or the owner is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Binds use cases to one of two fixed cameras, chosen only by the selector's lens facing, and
 * unbinds an owner's use cases when it reaches ON_DESTROY.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Camera backCamera = new Camera(CameraSelector.LENS_FACING_BACK);
    private final Camera frontCamera = new Camera(CameraSelector.LENS_FACING_FRONT);
    /** Bound use cases and the camera and owner each is bound with. */
    private final Map<UseCase, Camera> cameras = new HashMap<>();
    private final Map<UseCase, LifecycleOwner> owners = new HashMap<>();
    /** Owners whose lifecycle is already observed. */
    private final Set<LifecycleOwner> observed = Collections.newSetFromMap(new WeakHashMap<>());

    private ProcessCameraProvider() {
    }

    /** The process's provider, already available. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // The context is not read and the future is already complete, whereas CameraX's
        // getInstance initializes CameraX with the context.
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCaseGroup useCaseGroup) {
        // Only the group's use cases are bound here; CameraX also applies the group's viewport and
        // effects.
        return bindToLifecycle(lifecycleOwner, cameraSelector, useCaseGroup.getUseCases().toArray(new UseCase[0]));
    }

    /**
     * Binds the use cases to the selected lens on the main thread; the owner's ON_DESTROY unbinds
     * them. A use case already bound to another lens or owner is refused.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        Integer lensFacing = cameraSelector.getLensFacing();
        Camera camera;
        if (lensFacing == null || lensFacing == CameraSelector.LENS_FACING_BACK) {
            camera = backCamera;
        } else if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            camera = frontCamera;
        } else {
            throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
        }
        synchronized (this) {
            for (UseCase useCase : useCases) {
                Camera boundCamera = cameras.get(useCase);
                if (boundCamera != null && (boundCamera != camera || owners.get(useCase) != lifecycleOwner)) {
                    throw new IllegalArgumentException("Use case " + useCase + " already bound to a different lifecycle.");
                }
            }
            for (UseCase useCase : useCases) {
                cameras.put(useCase, camera);
                owners.put(useCase, lifecycleOwner);
            }
        }
        if (observed.add(lifecycleOwner)) {
            // Only ON_DESTROY is acted on, so use cases stay attached whatever the owner's state,
            // whereas CameraX runs them only while the owner is started.
            lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    observed.remove(lifecycleOwner);
                    unbindOwner(lifecycleOwner);
                }
            });
        }
        for (UseCase useCase : useCases) {
            camera.attach(useCase);
        }
        return camera;
    }

    /** Unbinds the use cases; on the main thread, as binding. */
    public void unbind(UseCase... useCases) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
        for (UseCase useCase : useCases) {
            Camera camera;
            synchronized (this) {
                camera = cameras.remove(useCase);
                owners.remove(useCase);
            }
            if (camera != null) {
                camera.detach(useCase);
            }
        }
    }

    /** Unbinds every use case; on the main thread. */
    public void unbindAll() {
        UseCase[] all;
        synchronized (this) {
            all = cameras.keySet().toArray(new UseCase[0]);
        }
        unbind(all);
    }

    private void unbindOwner(LifecycleOwner lifecycleOwner) {
        List<UseCase> bound = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<UseCase, LifecycleOwner> entry : owners.entrySet()) {
                if (entry.getValue() == lifecycleOwner) {
                    bound.add(entry.getKey());
                }
            }
        }
        unbind(bound.toArray(new UseCase[0]));
    }
}
