// Stand-in for Flutter's DartExecutor: the engine's messenger. No Dart runs here; it holds the
// platform's channel handlers and, in the *FromDart methods and the Dart receiver, the Dart side's
// end, which the console example and the tests play.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile BiConsumer<String, MethodCall> dartReceiver;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    // Hands a call from the platform to the Dart receiver; dropped when there is none.
    @Override
    public void send(String channel, MethodCall call) {
        BiConsumer<String, MethodCall> receiver = dartReceiver;
        if (receiver != null) {
            receiver.accept(channel, call);
        }
    }

    // The Dart side calls method on channel. The handler runs on the calling thread; as in Flutter,
    // a RuntimeException it throws becomes an "error" reply.
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call on " + channel, e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    // The Dart side listens to channel; events reach sink.
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, sink);
        }
    }

    public void cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    // What the platform invokes on the Dart side goes to receiver as (channel name, call).
    public void setDartReceiver(BiConsumer<String, MethodCall> receiver) {
        this.dartReceiver = receiver;
    }
}
