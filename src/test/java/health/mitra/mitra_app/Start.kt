package health.mitra.mitra_app

import io.flutter.plugin.common.EventChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric, the Android host here, with the Dart side played from
 * standard input, a line each, and a line printed for each reply or event:
 *   CHANNEL METHOD [JSON]    -> ok <JSON> | error CODE MESSAGE | notImplemented
 *   listen CHANNEL [JSON]    cancel CHANNEL    -> event CHANNEL <JSON> | error CHANNEL CODE MESSAGE
 *   permission allow|deny|never    audio FILE (raw 16 kHz mono 16-bit little-endian samples)
 * A JSON string "base64:..." stands for a Uint8List both ways. This is no test: JUnit only hosts
 * Robolectric's sandbox, and the name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val dart = Dart()

    /** Calls sent and not yet answered, with the time by which they must be. */
    private val pending = ArrayList<Pair<Dart.Reply, Long>>()

    @Test
    fun session() {
        val lines = LinkedBlockingQueue<String>()
        val end = String(CharArray(0))
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(end)
        }
        println("ready")
        var ended = false
        while (!ended || pending.isNotEmpty()) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            if (line === end) ended = true
            else if (line != null && line.isNotBlank()) try {
                run(line.trim().split(Regex("\\s+"), limit = 3))
            } catch (e: Exception) {
                println("bad line: ${e.javaClass.simpleName} ${e.message}")
            }
            dart.pump()
            // Replies print as they arrive, as Dart's futures complete.
            pending.removeAll { (reply, deadline) ->
                when (reply.outcome) {
                    "ok" -> println("ok ${text(reply.value)}")
                    "error" -> println("error ${reply.code} ${reply.message}")
                    "notImplemented" -> println("notImplemented")
                    else -> if (System.currentTimeMillis() > deadline) println("no reply within 60 s") else return@removeAll false
                }
                true
            }
            System.out.flush()
        }
    }

    private fun run(words: List<String>) {
        val (first, second) = words.getOrElse(0) { "" } to words.getOrElse(1) { "" }
        val json = words.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
        when (first) {
            "listen", "cancel" -> {
                val reply = if (first == "listen") dart.listen(second, json, Printer(second)) else dart.cancel(second)
                if (reply.outcome == "error") println("error $second ${reply.code} ${reply.message}")
            }
            "permission" -> if (!dart.answerPermission(second)) println("no permission request is open")
            "audio" -> {
                val bytes = ByteBuffer.wrap(File(second).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
                Dart.Microphone(ShortArray(bytes.remaining() / 2) { bytes.short }).install()
                println("audio ${bytes.capacity() / 2} samples")
            }
            else -> pending += dart.send(first, second, json) to System.currentTimeMillis() + 60_000
        }
    }

    private class Printer(private val channel: String) : EventChannel.EventSink {
        override fun success(event: Any?) = println("event $channel ${text(event)}")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("error $channel $errorCode $errorMessage")
        override fun endOfStream() = println("end $channel")
    }

    companion object {
        private fun fromJson(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
            is String -> if (value.startsWith("base64:")) Base64.getDecoder().decode(value.substring(7)) else value
            else -> value
        }

        private fun toJson(value: Any?): Any? = when (value) {
            null -> JSONObject.NULL
            is ByteArray -> "base64:" + Base64.getEncoder().encodeToString(value)
            is FloatArray -> JSONArray(value.toList())
            is DoubleArray -> JSONArray(value.toList())
            is IntArray -> JSONArray(value.toList())
            is LongArray -> JSONArray(value.toList())
            is List<*> -> JSONArray(value.map(::toJson))
            is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
            else -> value
        }

        fun text(value: Any?): String = JSONArray().put(toJson(value)).toString().let { it.substring(1, it.length - 1) }.replace("\\/", "/")

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
