package health.mitra.mitra_app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.Process
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Streams live microphone frames as 16 kHz mono 16-bit little-endian PCM
 * over an [EventChannel], read from an [AudioRecord] opened by hand, and
 * answers microphone permission queries over a [MethodChannel].
 */
class MicChannel(private val activity: Activity) : EventChannel.StreamHandler {
    companion object {
        const val REQUEST_CODE = 28_003

        private const val METHODS = "mitra/mic"
        private const val PCM = "mitra/mic/pcm"

        // 100 ms per message at 16 kHz.
        private const val CHUNK_SAMPLES = 1_600
        private const val SAMPLE_RATE = 16_000
    }

    @Volatile private var running = false
    private var thread: Thread? = null
    private var pending: MethodChannel.Result? = null
    private val main = Handler(Looper.getMainLooper())

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, METHODS).setMethodCallHandler { call, result ->
            when (call.method) {
                "access" -> result.success(access())
                "request" -> request(result)
                else -> result.notImplemented()
            }
        }
        EventChannel(messenger, PCM).setStreamHandler(this)
    }

    private fun access(): String = when {
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED -> "granted"

        activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ->
            "denied"

        // Android cannot tell "never asked" from "refused with do not ask
        // again" until a request is actually made.
        else -> "unknown"
    }

    private fun request(result: MethodChannel.Result) {
        if (access() == "granted") {
            result.success("granted")
            return
        }
        // Only one permission request may be in flight at a time.
        if (pending != null) {
            result.error("BUSY", "already asking", null)
            return
        }
        pending = result
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
    }

    /** Answers the pending request with the outcome of the permission dialog. */
    fun onPermissionResult(granted: Boolean) {
        // A result with no request waiting is ignored.
        val result = pending ?: return
        pending = null
        // A refusal with no rationale to show is taken as "do not ask again".
        result.success(when {
            granted -> "granted"
            activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ->
                "denied"

            else -> "blocked"
        })
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            events.error("PERMISSION", "microphone not allowed", null)
            return
        }
        // Ends any earlier reader, so a repeated listen never leaves two threads reading.
        stop()

        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuffer <= 0) {
            events.error("UNAVAILABLE", "16 kHz mono not supported", null)
            return
        }
        // Room for at least four chunks of 16-bit samples.
        val buffer = maxOf(minBuffer, CHUNK_SAMPLES * 2 * 4)

        val record = try {
            @Suppress("MissingPermission") // checked above, all the same
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffer,
            )
        } catch (e: Exception) {
            events.error("UNAVAILABLE", e.javaClass.simpleName, null)
            return
        }
        // A failed constructor can return an uninitialized recorder instead of throwing. It still
        // has to be released.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            events.error("UNAVAILABLE", "recorder did not start", null)
            return
        }

        running = true
        thread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val samples = ShortArray(CHUNK_SAMPLES)
            try {
                record.startRecording()
                while (running) {
                    // AudioRecord may hand back fewer samples than asked for,
                    // so keep reading until the chunk is full.
                    var filled = 0
                    while (running && filled < CHUNK_SAMPLES) {
                        val read = record.read(samples, filled, CHUNK_SAMPLES - filled)
                        // A negative count is an error code. Throwing it ends the loop and reports
                        // it.
                        if (read < 0) {
                            throw IllegalStateException("read $read")
                        }
                        filled += read
                    }
                    // A part-filled chunk left by stopping is dropped, never sent.
                    if (!running) break
                    // Each sample becomes two bytes, low byte first. For example, -2 (0xFFFE)
                    // becomes FE then FF. A fresh array is made for every chunk because it is sent
                    // later on the main thread, while the reader refills samples.
                    val bytes = ByteArray(filled * 2)
                    for (i in 0 until filled) {
                        val v = samples[i].toInt()
                        bytes[i * 2] = (v and 0xFF).toByte()
                        bytes[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
                    }
                    // EventSink is used only from the main thread. The running check keeps frames
                    // from reaching Flutter after cancel.
                    main.post { if (running) events.success(bytes) }
                }
            } catch (e: Exception) {
                main.post { events.error("UNAVAILABLE", e.javaClass.simpleName, null) }
            } finally {
                // stop() throws if recording never started. The exception is swallowed so that
                // release() still runs.
                try {
                    record.stop()
                } catch (_: IllegalStateException) {
                }
                record.release()
            }
        }, "mitra-mic").also { it.start() }
    }

    override fun onCancel(arguments: Any?) = stop()

    /**
     * Signals the reader thread to finish and waits up to 500 ms for it to
     * release the recorder.
     */
    private fun stop() {
        running = false
        // May return before the thread ends. The thread still stops and releases the recorder in
        // its own finally block.
        thread?.join(500)
        thread = null
    }
}
