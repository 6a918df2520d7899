/*
 * Stand-in for Flutter's EventChannel: Dart starts and cancels the stream with the calls "listen" and
 * "cancel" on the channel; the sink given to onListen sends events until the stream is cancelled or
 * listened to again.
 */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) return messenger.setMessageHandler(name, null)
        var active: EventSink? = null
        messenger.setMessageHandler(name) { call, result ->
            when (call.method) {
                "listen" -> {
                    // A second listen ends the first stream before it starts the new one.
                    if (active != null) handler.onCancel(null)
                    val sink = object : EventSink {
                        override fun success(event: Any?) {
                            if (active === this) messenger.listener(name)?.success(event)
                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            if (active === this) messenger.listener(name)?.error(errorCode, errorMessage, errorDetails)
                        }

                        override fun endOfStream() {
                            if (active !== this) return
                            active = null
                            messenger.listener(name)?.endOfStream()
                        }
                    }
                    active = sink
                    handler.onListen(call.arguments, sink)
                    result.success(null)
                }
                "cancel" -> {
                    if (active == null) return@setMessageHandler result.error("error", "No active stream to cancel", null)
                    active = null
                    handler.onCancel(call.arguments)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
