/*
 * Bridges Dart calls to native hand and face landmark detection, face mesh, face embedding and
 * video extraction. Calls arrive on the "mitra/landmarker" method channel. Frame calls check their
 * YUV planes and size on the calling thread, then hand the work to Landmarkers.live, while video
 * extraction goes to Landmarkers.extraction. Every queued call answers through reply, which posts
 * its outcome back to the main looper. Extraction progress goes out on the
 * "mitra/landmarker/progress" event channel through a sink that exists only while Dart listens.
 * onAttachedToEngine must run before any call, because it sets the lateinit fields.
 */
package health.mitra.landmarker

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MitraLandmarkerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {
    private lateinit var channel: MethodChannel
    private lateinit var progress: EventChannel
    private lateinit var context: Context
    /**
     * Null while no Dart listener is attached; the safe call on this field drops any progress
     * event posted during that time.
     */
    @Volatile private var sink: EventChannel.EventSink? = null
    /**
     * Every result and sink call is posted through this handler so that it runs on the platform
     * main thread, whatever executor did the work.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "mitra/landmarker")
        channel.setMethodCallHandler(this)
        progress = EventChannel(binding.binaryMessenger, "mitra/landmarker/progress")
        progress.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        progress.setStreamHandler(null)
        // Clearing the sink stops progress callbacks that are still queued from firing into a
        // detached engine.
        sink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) { sink = events }
    override fun onCancel(arguments: Any?) { sink = null }

    // Runs the block on the current worker and posts its outcome to the main thread.
    private fun reply(result: MethodChannel.Result, block: () -> Any?) {
        // ExtractionCancelled is caught before Throwable so that a cancelled job maps to
        // CANCELLED. Any other failure reports only the exception's simple class name: an
        // IllegalStateException, for example, becomes code LANDMARKER with message
        // "IllegalStateException".
        try {
            val out = block()
            main.post { result.success(out) }
        } catch (cancelled: ExtractionCancelled) {
            main.post { result.error("CANCELLED", "extraction cancelled", null) }
        } catch (error: Throwable) {
            main.post { result.error("LANDMARKER", error.javaClass.simpleName, null) }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "available" -> {
                // Without a kind argument, the call falls back to hand detection.
                val kind = call.argument<String>("kind") ?: "hand"
                Landmarkers.live.execute { reply(result) { Landmarkers.available(context, kind) } }
            }
            "detectFrame" -> {
                // A missing width or height becomes 0, so the check below rejects it rather than
                // passing a zero size to the detector.
                val width = call.argument<Int>("width") ?: 0
                val height = call.argument<Int>("height") ?: 0
                val y = call.argument<ByteArray>("y")
                val u = call.argument<ByteArray>("u")
                val v = call.argument<ByteArray>("v")
                val rotation = call.argument<Int>("rotation") ?: 0
                val kind = call.argument<String>("kind") ?: "hand"
                if (y == null || u == null || v == null || width <= 0 || height <= 0) {
                    // Returning here answers the call at once on the calling thread, and no work
                    // is queued.
                    return result.error("ARG", "frame missing", null)
                }
                Landmarkers.live.execute {
                    reply(result) {
                        Landmarkers.detectLive(context, width, height, y, u, v, rotation, kind)
                    }
                }
            }
            "closeLive" -> Landmarkers.live.execute { reply(result) { Landmarkers.closeLive(); null } }
            "setPaused" -> {
                // Only a boolean true pauses; an absent value or the string "true" sets paused to
                // false. The flag is set and acknowledged directly, without going through an
                // executor.
                Landmarkers.paused = call.argument<Any>("paused") == true
                result.success(null)
            }
            "detectFace" -> {
                val width = call.argument<Int>("width") ?: 0
                val height = call.argument<Int>("height") ?: 0
                val y = call.argument<ByteArray>("y")
                val u = call.argument<ByteArray>("u")
                val v = call.argument<ByteArray>("v")
                val rotation = call.argument<Int>("rotation") ?: 0
                if (y == null || u == null || v == null || width <= 0 || height <= 0) {
                    return result.error("ARG", "frame missing", null)
                }
                Landmarkers.live.execute {
                    reply(result) { FaceLandmarkers.detect(context, width, height, y, u, v, rotation) }
                }
            }
            "faceAvailable" -> Landmarkers.live.execute { reply(result) { FaceLandmarkers.available(context) } }
            "faceMeshModel" -> Landmarkers.live.execute { reply(result) { FaceLandmarkers.modelHash(context) } }
            "handModel" -> Landmarkers.live.execute { reply(result) { Landmarkers.handModelHash(context) } }
            "closeFace" -> Landmarkers.live.execute { reply(result) { FaceLandmarkers.close(); null } }
            "detectFaceMesh" -> {
                val width = call.argument<Int>("width") ?: 0
                val height = call.argument<Int>("height") ?: 0
                val y = call.argument<ByteArray>("y")
                val u = call.argument<ByteArray>("u")
                val v = call.argument<ByteArray>("v")
                val rotation = call.argument<Int>("rotation") ?: 0
                if (y == null || u == null || v == null || width <= 0 || height <= 0) {
                    return result.error("ARG", "frame missing", null)
                }
                Landmarkers.live.execute {
                    reply(result) { FaceLandmarkers.mesh(context, width, height, y, u, v, rotation) }
                }
            }
            "embedFace" -> {
                val width = call.argument<Int>("width") ?: 0
                val height = call.argument<Int>("height") ?: 0
                val y = call.argument<ByteArray>("y")
                val u = call.argument<ByteArray>("u")
                val v = call.argument<ByteArray>("v")
                val rotation = call.argument<Int>("rotation") ?: 0
                if (y == null || u == null || v == null || width <= 0 || height <= 0) {
                    return result.error("ARG", "frame missing", null)
                }
                Landmarkers.live.execute {
                    reply(result) { FaceEmbedders.embed(context, width, height, y, u, v, rotation) }
                }
            }
            "embedAvailable" -> Landmarkers.live.execute { reply(result) { FaceEmbedders.available(context) } }
            "closeEmbed" -> Landmarkers.live.execute {
                // Closes the embedder and the face landmarker together, so one call releases both.
                reply(result) { FaceEmbedders.close(); FaceLandmarkers.close(); null }
            }
            "extractVideo" -> {
                val path = call.argument<String>("path")
                val jobId = call.argument<String>("job_id")
                if (path == null || jobId == null) {
                    return result.error("ARG", "path or job missing", null)
                }
                // Extraction is submitted to Landmarkers.extraction rather than live. Its result
                // arrives only once extract returns, while progress flows separately through the
                // callback.
                Landmarkers.extraction.execute {
                    reply(result) {
                        // Progress updates go out on the event channel.
                        Landmarkers.extract(context, path, jobId) { done, total ->
                            main.post {
                                // Each event is a map keyed by job so that Dart can tell jobs
                                // apart; for example, job "a" after 3 of 10 steps sends job_id
                                // "a", done 3, total 10.
                                sink?.success(mapOf("job_id" to jobId, "done" to done, "total" to total))
                            }
                        }
                    }
                }
            }
            "cancel" -> {
                // If job_id is missing, the elvis return answers success(null) at once and skips
                // cancel. Otherwise cancel runs first and success follows.
                Landmarkers.cancel(call.argument<String>("job_id") ?: return result.success(null))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
