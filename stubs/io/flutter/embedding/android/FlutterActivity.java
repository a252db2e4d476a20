// Stand-in for Flutter's FlutterActivity: an Activity and a LifecycleOwner that makes its own
// FlutterEngine in onCreate, attaches the engine's plugins to itself, calls configureFlutterEngine
// (whose default registers the app's plugins through GeneratedPluginRegistrant) and in onDestroy
// detaches the plugins and destroys the engine. No Flutter UI is shown.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private static final String TAG = "FlutterActivity";

    private final ActivityLifecycle lifecycle = new ActivityLifecycle(this);
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(getApplicationContext());
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.getPlugins().detachFromActivity();
            flutterEngine.destroy();
        }
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    // Registers the app's plugins through io.flutter.plugins.GeneratedPluginRegistrant, found by
    // reflection as Flutter does; without one, this logs and goes on.
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.w(TAG, "Tried to automatically register plugins with FlutterEngine (" + flutterEngine
                    + ") but could not find or invoke the GeneratedPluginRegistrant.", e);
        }
    }

    // Public here (protected in Flutter) so that the console and the tests reach the engine.
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    // The activity's lifecycle: its state, and its observers told of each event in the order they
    // were added (in reverse for the way down). An observer added later is first brought up to the
    // current state.
    private static final class ActivityLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
        private State state = State.INITIALIZED;

        ActivityLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            if (observers.containsKey(observer)) {
                return;
            }
            LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, eventObserver);
            State reached = state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED;
            while (reached.compareTo(state) < 0 && observers.get(observer) == eventObserver) {
                Event event = Event.upFrom(reached);
                reached = event.getTargetState();
                eventObserver.onStateChanged(owner, event);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        void handleLifecycleEvent(Event event) {
            State previous = state;
            state = event.getTargetState();
            List<Map.Entry<LifecycleObserver, LifecycleEventObserver>> entries = new ArrayList<>(observers.entrySet());
            if (state.compareTo(previous) < 0) {
                Collections.reverse(entries);
            }
            for (Map.Entry<LifecycleObserver, LifecycleEventObserver> entry : entries) {
                // An observer removed by an earlier one during this event is skipped.
                if (observers.get(entry.getKey()) == entry.getValue()) {
                    entry.getValue().onStateChanged(owner, event);
                }
            }
        }
    }
}
