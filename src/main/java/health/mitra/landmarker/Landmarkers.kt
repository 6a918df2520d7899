/*
 * Turns live camera frames and recorded videos into arrays of hand or pose landmarks, using
 * MediaPipe landmarkers on the CPU. Model bytes are read from assets and checked once against a
 * pinned SHA-256 digest, then cached in a direct buffer; each landmarker gets its own duplicate of
 * it. Live frames arrive as YUV planes and become an upright ARGB bitmap, which goes to a
 * landmarker created on first use and kept until closeLive. Extraction lists a video's sample
 * times and decodes frames in groups of CHUNK on the decode thread while the previous group is
 * detected, filling flat per-frame arrays. At each group's checkpoint it reads the cancel set and
 * the paused flag.
 */
package health.mitra.landmarker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.SystemClock
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs the MediaPipe hand and pose landmarkers.
 *
 * Live camera frames are detected one at a time in VIDEO mode; extraction decodes a recorded
 * video in groups, decoding the next group while the current one is detected.
 *
 * Models are pinned by their SHA-256 hash.
 */
object Landmarkers {

    /**
     * Pinned together with its digest in handModel().
     */
    private const val HAND_ASSET = "hand_landmarker.task"
    /**
     * Live landmarkers are created on the first detectLive of their kind and reused until
     * closeLive; extraction builds its own instance per run.
     */
    private var liveHand: HandLandmarker? = null
    private var livePose: PoseLandmarker? = null
    private const val POSE_ASSET = "pose_landmarker_lite.task"

    /**
     * Each landmark takes three floats (x, y, z), so one hand fills 63 floats and one pose fills
     * 99.
     */
    private const val HAND_POINTS = 21
    private const val POSE_POINTS = 33
    /**
     * At most two groups of bitmaps are alive at once, the one being detected and the one being
     * prefetched, so at most eight frames.
     */
    private const val CHUNK = 4
    /**
     * Set after every successful hand-model load and copied into extract's result map.
     */
    private var modelHash: String? = null

    /**
     * One ordered worker for the live stream, so VIDEO mode timestamps stay in order.
     */
    val live: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(
                {
                    // The priority is set inside the worker's own runnable, so it applies to the
                    // worker thread before it runs any task.
                    android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND
                    )
                    r.run()
                },
                "mitra-landmarks-live",
            )
        }

    /**
     * One ordered worker for every extraction. Two extractions therefore queue behind each other
     * rather than competing for the CPU.
     */
    val extraction: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(
                {
                    // Extraction runs at foreground priority, above the background priority of the
                    // live worker.
                    android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_FOREGROUND
                    )
                    r.run()
                },
                "mitra-landmarks-video",
            )
        }

    /** The group being decoded while the current one is detected. */
    private val decoding =
        Executors.newSingleThreadExecutor { r ->
            Thread(
                {
                    // The decode thread gets the same priority as extraction, so prefetching keeps
                    // pace with detection.
                    android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_FOREGROUND
                    )
                    r.run()
                },
                "mitra-landmarks-decode",
            )
        }

    /** Jobs that have been asked to stop. Key the job id so concurrent extractions do not clash. */
    private val cancelled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** While true, extractions wait at their next checkpoint. */
    @Volatile
    var paused: Boolean = false

    private val models: MutableMap<String, ByteBuffer> = HashMap()

    /** Reads a model from assets, verifying it against the pin once, and opens a fresh reader on it. */
    @Synchronized
    private fun load(context: Context, asset: String, pinned: String): ByteBuffer {
        // A duplicate shares the bytes but has its own position and limit, so one reader consuming
        // it does not move another. The digest is checked only on the first load of each asset.
        models[asset]?.let { return it.duplicate() }

        val raw = context.assets.open(asset).use { it.readBytes() }
        // Each byte becomes two lowercase hex digits, giving 64 characters, which must equal the
        // pinned string exactly.
        val actual = MessageDigest.getInstance("SHA-256").digest(raw)
            .joinToString("") { "%02x".format(it) }
        if (actual != pinned) {
            // Nothing is cached on a mismatch, so every later call reads and checks the asset
            // again and throws again.
            throw SecurityException("$asset does not match its pinned hash")
        }

        val buffer = ByteBuffer.allocateDirect(raw.size).order(ByteOrder.nativeOrder())
        buffer.put(raw)
        // flip sets the limit to the bytes written and the position to 0, so a duplicate reads the
        // whole model.
        buffer.flip()
        models[asset] = buffer

        return buffer.duplicate()
    }

    /**
     * If load throws, also never runs, so modelHash is set only after a verified load.
     */
    private fun handModel(context: Context): ByteBuffer =
        load(
            context,
            HAND_ASSET,
            BuildConfig.HAND_MODEL_SHA256
        )
            .also { modelHash = BuildConfig.HAND_MODEL_SHA256 }

    /** Verified against its pin before it is loaded. */
    private fun poseModel(context: Context): ByteBuffer =
        load(
            context,
            POSE_ASSET,
            BuildConfig.POSE_MODEL_SHA256
        )

    /**
     * Any exception counts as unavailable: a missing asset, a read error or a digest mismatch.
     * Every kind other than "pose" checks the hand model.
     */
    fun available(context: Context, kind: String = "hand"): Boolean =
        try {
            if (kind == "pose") poseModel(context) else handModel(context)
            true
        } catch (e: Exception) {
            false
        }

    /**
     * Loads first, so a model that fails its pin throws here instead of reporting its digest.
     */
    fun handModelHash(context: Context): String {
        handModel(context)
        return BuildConfig.HAND_MODEL_SHA256
    }

    /**
     * In VIDEO mode the landmarker tracks across calls, so each call on the same instance must
     * carry a larger timestamp than the one before. It detects at most one hand.
     */
    private fun createHand(context: Context): HandLandmarker {
        val options =
            BaseOptions.builder().setModelAssetBuffer(handModel(context)).setDelegate(Delegate.CPU)
                .build()
        val builder =
            HandLandmarker.HandLandmarkerOptions.builder()
                .setBaseOptions(options).setRunningMode(RunningMode.VIDEO).setNumHands(1)
        // One threshold serves both first detection and frame-to-frame tracking.
        val confidence = 0.5f

        return HandLandmarker.createFromOptions(
            context,
            builder.setMinHandDetectionConfidence(confidence).setMinTrackingConfidence(
                confidence
            ).build()
        )
    }

    /**
     * Same setup as the hand landmarker, with an added pose-presence threshold.
     */
    private fun createPose(context: Context): PoseLandmarker {
        val options =
            BaseOptions.builder().setModelAssetBuffer(poseModel(context)).setDelegate(Delegate.CPU)
                .build()
        val builder =
            PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(options).setRunningMode(RunningMode.VIDEO).setNumPoses(1)
        val confidence = 0.5f

        return PoseLandmarker.createFromOptions(
            context,
            builder.setMinPoseDetectionConfidence(confidence).setMinPosePresenceConfidence(
                confidence
            ).setMinTrackingConfidence(confidence).build()
        )
    }

    /**
     * -1 lets the first live frame take any uptime value; closeLive resets it together with the
     * landmarkers.
     */
    private var lastLiveMs = -1L

    /** Detects one live frame. Returns the first hand's or pose's landmarks, or null when none is
     *  found. */
    fun detectLive(
        context: Context,
        width: Int,
        height: Int,
        y: ByteArray,
        u: ByteArray,
        v: ByteArray,
        rotation: Int,
        kind: String = "hand"
    ): Map<String, Any?>? {
        // The bitmap is recycled in the finally block even when creating a landmarker or detecting
        // throws.
        val frame = uprightFrame(width, height, y, u, v, rotation)

        // VIDEO mode requires strictly increasing timestamps.
        val timestampMs = SystemClock.uptimeMillis().coerceAtLeast(lastLiveMs + 1)
        // Two frames in the same millisecond, say 5000, are stamped 5000 and 5001.
        lastLiveMs = timestampMs

        return try {
            val image = BitmapImageBuilder(frame).build()

            if (kind == "pose") {
                // Hand and pose share lastLiveMs, so switching kinds still gives each landmarker
                // rising timestamps.
                val landmarker = livePose ?: createPose(context).also { livePose = it }
                val result = landmarker.detectForVideo(image, timestampMs)

                firstPose(result)
            } else {
                val landmarker = liveHand ?: createHand(context).also { liveHand = it }
                val result = landmarker.detectForVideo(image, timestampMs)

                firstHand(result)
            }
        } finally {
            frame.recycle()
        }
    }

    /**
     * The next detectLive creates new landmarkers, so timestamps starting lower again are
     * accepted.
     */
    fun closeLive() {
        liveHand?.close()
        liveHand = null
        livePose?.close()
        livePose = null
        lastLiveMs = -1L
    }

    private fun firstPose(result: PoseLandmarkerResult): Map<String, Any>? {
        val poses = result.landmarks()
        // Only the first pose is read; the landmarker is built to find at most one.
        if (poses.isEmpty()) return null

        val points = FloatArray(POSE_POINTS * 3)
        val visibility = FloatArray(POSE_POINTS)

        // Landmarks past 33 are ignored; if fewer are returned, the missing slots stay zero.
        poses[0].forEachIndexed { i, mark ->
            if (i < POSE_POINTS) {
                points[i * 3] = mark.x()
                points[i * 3 + 1] = mark.y()
                points[i * 3 + 2] = mark.z()
                // A landmark without a visibility value is reported as 0.
                visibility[i] = mark.visibility().orElse(0f)
            }
        }

        // Landmark i sits at points[3i], [3i+1] and [3i+2].
        return mapOf("points" to points, "visibility" to visibility)
    }

    /**
     * The first hand's landmarks, handedness and score, or null when no hand is found.
     */
    private fun firstHand(result: HandLandmarkerResult): Map<String, Any?>? {
        val hands = result.landmarks()
        if (hands.isEmpty()) return null

        val points = FloatArray(HAND_POINTS * 3)

        hands[0].forEachIndexed { i, mark ->
            if (i < HAND_POINTS) {
                points[i * 3] = mark.x()
                points[i * 3 + 1] = mark.y()
                points[i * 3 + 2] = mark.z()
            }
        }

        // Takes the top category of the first hand's handedness; without one, the name is null and
        // the score 0.0.
        val category = result.handedness().firstOrNull()?.firstOrNull()
        return mapOf("points" to points, "handedness" to category?.categoryName(), "score" to (category?.score()?.toDouble() ?: 0.0))
    }

    /** YUV planes, one sample per pixel each, to an upright ARGB bitmap. */
    fun uprightFrame(width: Int, height: Int, y: ByteArray, u: ByteArray, v: ByteArray, rotation: Int): Bitmap {
        // Each plane must hold width*height samples, since U and V are read at the same index as
        // Y; a shorter array throws.
        val argb = IntArray(width * height)

        for (i in argb.indices) {
            val yy = y[i].toInt() and 0xff
            // Chroma is centred on 128, so a gray pixel has uu = vv = 0.
            val uu = (u[i].toInt() and 0xff) - 128
            val vv = (v[i].toInt() and 0xff) - 128
            // Full-range BT.601 coefficients. Worked example: Y=100 and V=178 give vv=50 and r =
            // 100 + 70.1, truncated to 170; results are clamped to 0..255.
            val r = (yy + 1.402f * vv).toInt().coerceIn(0, 255)
            val g = (yy - 0.344f * uu - 0.714f * vv).toInt().coerceIn(0, 255)
            val b = (yy + 1.772f * uu).toInt().coerceIn(0, 255)
            // Packs opaque alpha with R, G and B into one ARGB_8888 int.
            argb[i] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }

        val frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
        // rotated recycles the unrotated bitmap if it made a copy, so the caller owns exactly one
        // bitmap.
        return rotated(frame, rotation)
    }

    private fun rotated(bitmap: Bitmap, degrees: Int): Bitmap {
        // 0, 360 and -360 return the same bitmap untouched.
        if (degrees % 360 == 0) return bitmap

        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // createBitmap fits the rotated bounds, so 90 degrees turns a 640x480 frame into 480x640;
        // filtering smooths the resampling.
        val out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        // The source is recycled only when a new bitmap came back; recycling the returned one
        // would hand the caller a dead bitmap.
        if (out !== bitmap) bitmap.recycle()

        return out
    }

    /** Asks [jobId] to stop; the extraction checks between chunks. */
    fun cancel(jobId: String) {
        // The id stays in the set until an extract with that id reaches a checkpoint or its
        // finally block. A cancel sent before extract starts makes its first checkpoint throw.
        cancelled.add(jobId)
    }

    /** Blocks while paused; throws once the job is cancelled, also while paused, and clears the id. */
    private fun checkpoint(jobId: String) {
        // Polls every 200 ms; a cancel ends the wait even while paused stays true.
        while (paused && jobId !in cancelled) Thread.sleep(200)
        if (cancelled.remove(jobId)) throw ExtractionCancelled()
    }

    /**
     * Returns presentation times in microseconds for the first video track.
     */
    private fun sampleTimes(path: String): LongArray {
        val times = ArrayList<Long>()
        val extractor = MediaExtractor()

        try {
            extractor.setDataSource(path)
            val track =
                (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(
                        "video/"
                    ) == true
                } ?: throw IllegalStateException("no video track")

            extractor.selectTrack(track)

            do {
                val t = extractor.sampleTime
                // A negative sample time means no samples remain.
                if (t < 0) break
                times.add(t)
            } while (extractor.advance())
        } finally {
            // The extractor is released even when setDataSource throws or no video track is found.
            extractor.release()
        }

        // Samples come in decode order; sorting puts them in presentation order, so index i is the
        // i-th displayed frame.
        return times.sorted().toLongArray()
    }

    /** Some decoders return frames already rotated; only a frame that still has the coded
     *  orientation is rotated. */
    private fun upright(frame: Bitmap, rotation: Int, codedWidth: Int, codedHeight: Int): Bitmap {
        // Returns the frame unchanged when the rotation keeps orientation (a multiple of 180) or
        // the coded size is unknown.
        if (rotation % 180 == 0 || codedWidth <= 0 || codedHeight <= 0) return frame

        val codedLandscape = codedWidth > codedHeight
        val frameLandscape = frame.width > frame.height

        // With a coded size of 1920x1080 and rotation 90, a decoded 1920x1080 frame is rotated to
        // 1080x1920, while a 1080x1920 frame is already upright and kept.
        return if (frameLandscape == codedLandscape) rotated(frame, rotation) else frame
    }

    /**
     * Detects the hand in every frame of the video at [path], in groups of [CHUNK], reporting
     * progress after each group.
     */
    fun extract(
        context: Context,
        path: String,
        jobId: String,
        progress: (Int, Int) -> Unit
    ): Map<String, Any?> {
        // Checks before opening the file, so a job that is already cancelled does no decoding.
        checkpoint(jobId)

        // sampleTimes throws IllegalStateException when the file has no video track.
        val codedTimes = sampleTimes(path)
        if (codedTimes.isEmpty()) throw IllegalStateException("no frames")

        val retriever = MediaMetadataRetriever()
        var landmarker: HandLandmarker? = null
        var prefetch: Future<List<Bitmap?>>? = null

        try {
            retriever.setDataSource(path)
            val rotation = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toIntOrNull() ?: 0
            val codedWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val codedHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0

            // Frames the file actually holds: the container-declared frame count may differ from
            // the sample count, and indices past the last frame would decode the wrong frame, so
            // the smaller of the two is used.
            var codedTotal = codedTimes.size
            // The frame-count metadata key exists only from API 28.
            if (Build.VERSION.SDK_INT >= 28) {
                val declared =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                        ?.toIntOrNull()
                // The count only ever shrinks: 300 samples with 298 declared gives 298, while a
                // declared 0, a missing value or 300 or more keeps 300.
                if (declared != null && declared in 1..<codedTotal) codedTotal = declared
            }

            landmarker = createHand(context)
            // Arrays indexed by frame: seen holds 0 or 1, and frame i's landmarks start at
            // points[i*63].
            val seen = ByteArray(codedTotal)
            val points = FloatArray(codedTotal * HAND_POINTS * 3)
            val handedness = arrayOfNulls<String>(codedTotal)
            val scores = DoubleArray(codedTotal)

            // Decode the next group while the current one is detected.
            prefetch = decoding.submit(Callable {
                // The first group is queued before the loop so the first get has work to wait for.
                decode(retriever, codedTimes, 0, minOf(CHUNK, codedTotal))
            })

            var lastDetectedMs = -1L
            var start = 0

            // With 10 frames the groups are [0,4), [4,8) and [8,10).
            while (start < codedTotal) {
                checkpoint(jobId)

                val n = minOf(CHUNK, codedTotal - start)
                // Blocks until the group is decoded; a decode failure surfaces here wrapped in
                // ExecutionException and ends the extraction.
                val bitmaps = prefetch!!.get()
                val nextStart = start + n

                // The next group is queued before this one is detected, so at most one decode is
                // ever outstanding.
                if (nextStart < codedTotal) {
                    prefetch = decoding.submit(Callable {
                        decode(retriever, codedTimes, nextStart, minOf(CHUNK, codedTotal - nextStart))
                    })
                }

                for (j in bitmaps.indices) {
                    // A null entry comes from a per-frame read that returned nothing.
                    val raw = bitmaps[j] ?: continue  // dropped by the decoder; stays unseen
                    val i = start + j

                    // Bring the frame upright and into ARGB_8888 for the detector.
                    val frame = upright(raw, rotation, codedWidth, codedHeight)
                    val bitmap =
                        if (frame.config == Bitmap.Config.ARGB_8888) frame else frame.copy(
                            Bitmap.Config.ARGB_8888,
                            false
                        )
                    // When a copy was made, the non-ARGB frame is recycled; raw was already
                    // recycled by rotated if it was rotated.
                    if (frame !== bitmap) frame.recycle()

                    // VIDEO mode needs strictly increasing timestamps; sample times are, but a repeat
                    // at this clock resolution would throw, so equal stamps shift up one millisecond.
                    val timestamp = (codedTimes[i] / 1000).coerceAtLeast(lastDetectedMs + 1)
                    lastDetectedMs = timestamp

                    val result =
                        landmarker.detectForVideo(BitmapImageBuilder(bitmap).build(), timestamp)
                    val first = firstHand(result)
                    // Each frame's bitmap is recycled right after detection, so only the
                    // prefetched group stays in memory.
                    bitmap.recycle()

                    if (first != null) {
                        // Frames with no hand keep zero points, null handedness and a 0.0 score.
                        seen[i] = 1
                        (first["points"] as FloatArray).copyInto(points, i * HAND_POINTS * 3)
                        handedness[i] = first["handedness"] as String?
                        scores[i] = first["score"] as Double
                    }
                }

                // Reports frames processed so far and the total, on the extraction thread.
                progress(nextStart, codedTotal)
                start = nextStart
            }

            // The timestamps are cut to codedTotal so they line up with the per-frame arrays.
            return mapOf(
                "timestamps_us" to codedTimes.copyOf(codedTotal), "visible" to seen,
                "points" to points, "handedness" to handedness.toList(),
                "scores" to scores, "model_hash" to modelHash, "platform" to "android"
            )
        } finally {
            // A decode future still in flight must finish before the retriever is released under it.
            try {
                // Waits for any decode still running so the retriever is not released under it,
                // then recycles the bitmaps. Recycling an already recycled bitmap does nothing,
                // and errors are ignored so cleanup goes on.
                prefetch?.get()?.forEach { it?.recycle() }
            } catch (_: Exception) {
            }
            landmarker?.close()
            retriever.release()
            // Clearing the id lets a later extraction reuse it without being cancelled at once.
            cancelled.remove(jobId)

        }
    }

    /** Decoded frames for `times[from, from+n)`. Uses `getFramesAtIndex` where available and
     *  falls back to per-frame reads at the closest frame when it fails. */
    private fun decode(
        retriever: MediaMetadataRetriever,
        times: LongArray,
        from: Int,
        n: Int,
    ): List<Bitmap?> {
        // getFramesAtIndex and BitmapParams exist only from API 28, the same as
        // Build.VERSION_CODES.P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val params = MediaMetadataRetriever.BitmapParams()
                params.setPreferredConfig(Bitmap.Config.ARGB_8888)
                // Indexes count decoded frames; if this call throws, the fallback reads by the
                // sorted sample times instead.
                return retriever.getFramesAtIndex(from, n, params)
            } catch (_: Exception) {
            }
        }
        // OPTION_CLOSEST decodes the frame nearest each time, not just the nearest sync frame; a
        // failed read gives a null entry.
        return List(n) { j ->
            retriever.getFrameAtTime(times[from + j], MediaMetadataRetriever.OPTION_CLOSEST)
        }
    }
}
