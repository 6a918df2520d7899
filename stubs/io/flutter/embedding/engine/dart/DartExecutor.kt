/*
 * Stand-in for Flutter's DartExecutor: the engine's messenger, and here also the Dart side of every
 * channel. Values cross as Flutter's standard codec carries them, copied at the moment they are
 * sent: arguments when a call is delivered, a reply or an event when success is called.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val listeners = ConcurrentHashMap<String, EventChannel.EventSink>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun listener(channel: String): EventChannel.EventSink? = listeners[channel]

    /** Dart calls [method] on [channel]; a channel with no handler answers notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val encoded = object : MethodChannel.Result {
            override fun success(result: Any?) = reply.success(encode(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.error(errorCode, errorMessage, encode(errorDetails))
            override fun notImplemented() = reply.notImplemented()
        }
        val handler = handlers[channel] ?: return encoded.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, encode(arguments)), encoded)
        } catch (e: RuntimeException) {
            encoded.error("error", e.message, null)
        }
    }

    /** Dart listens to the event stream on [channel]; its events reach [events]. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink, reply: MethodChannel.Result) {
        listeners[channel] = object : EventChannel.EventSink {
            override fun success(event: Any?) = events.success(encode(event))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                events.error(errorCode, errorMessage, encode(errorDetails))
            override fun endOfStream() = events.endOfStream()
        }
        invokeMethod(channel, "listen", arguments, reply)
    }

    fun cancel(channel: String, reply: MethodChannel.Result) {
        listeners.remove(channel)
        invokeMethod(channel, "cancel", null, reply)
    }

    companion object {
        /** The value as the other side decodes it: whole numbers as Integer (Long when too big). */
        fun encode(value: Any?): Any? = when (value) {
            null, is Boolean, is String -> value
            is Byte, is Short, is Int, is Long -> (value as Number).toLong()
                .let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
            is Float, is Double -> (value as Number).toDouble()
            is ByteArray -> value.copyOf()
            is IntArray -> value.copyOf()
            is LongArray -> value.copyOf()
            is FloatArray -> value.copyOf()
            is DoubleArray -> value.copyOf()
            is Array<*> -> value.map(::encode)
            is List<*> -> value.map(::encode)
            is Map<*, *> -> value.entries.associate { encode(it.key) to encode(it.value) }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }
}
