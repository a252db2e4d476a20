// Stand-in for Flutter's MessageCodec: only a type here, since nothing is encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
