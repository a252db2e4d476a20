// Stand-in for Flutter's StandardMessageCodec: only the shared instance that PlatformViewFactory's
// constructor takes; nothing is encoded.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
