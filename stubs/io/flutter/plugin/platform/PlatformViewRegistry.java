// Stand-in for Flutter's PlatformViewRegistry (an interface there, a class here): view factories by
// view type, plus the Dart side's end, createView and disposeView, and the engine's disposeAll.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    // False when viewType already has a factory.
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        if (factories.containsKey(viewType)) {
            return false;
        }
        factories.put(viewType, factory);
        return true;
    }

    // The Dart side creates a view of viewType; null for an unknown type.
    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            return null;
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("Trying to create an already created platform view, view id: " + viewId);
        }
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        return view;
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) {
            view.dispose();
        }
    }

    // The engine disposes the views still shown when it is destroyed.
    public void disposeAll() {
        List<Integer> ids = new ArrayList<>(views.keySet());
        for (int id : ids) {
            disposeView(id);
        }
    }
}
