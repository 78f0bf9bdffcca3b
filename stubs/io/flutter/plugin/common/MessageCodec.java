// Stand-in for Flutter's MessageCodec: the stand-in engine passes arguments as objects, unencoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
