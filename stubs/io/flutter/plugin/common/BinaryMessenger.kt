/*
 * Stand-in for Flutter's BinaryMessenger (Flutter's Android embedding is served by no registry here).
 * Messages are the values that Flutter's codec would carry, not bytes; the engine's DartExecutor
 * is the one implementation and plays the Dart side.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sets, or with null clears, what answers Dart's calls on [channel]. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Dart's listener of the event stream on [channel], or null while Dart listens to none. */
    fun listener(channel: String): EventChannel.EventSink?
}
