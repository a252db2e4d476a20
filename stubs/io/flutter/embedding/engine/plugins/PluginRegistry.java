// Stand-in for Flutter's PluginRegistry (an interface there, implemented by the engine; a class
// here): the engine's plugins. Adding one attaches it to the engine, and to the activity when it is
// ActivityAware and an activity is attached; the activity attaches and detaches them here too.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.util.Log;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {
    private static final String TAG = "PluginRegistry";

    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    // As in Flutter, one plugin per class.
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    // Attaches the ActivityAware plugins to activity, after detaching them from an earlier one.
    public void attachToActivity(Activity activity) {
        detachFromActivity();
        activityBinding = () -> activity;
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        activityBinding = null;
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    // Detaches every plugin from the activity, then from the engine, and forgets them.
    public void removeAll() {
        detachFromActivity();
        List<FlutterPlugin> removed = new ArrayList<>(plugins.values());
        plugins.clear();
        for (FlutterPlugin plugin : removed) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
    }
}
