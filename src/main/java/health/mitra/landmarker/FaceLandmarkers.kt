/*
 * Detects faces in camera frames with MediaPipe and turns the results into plain maps or pixel
 * arrays. Each public detector passes an upright bitmap to infer, which creates one shared
 * landmarker on first use and stamps each frame with a timestamp. The model bytes are read from
 * assets once, checked against a pinned SHA-256 and cached. Each caller then gets its own
 * duplicate view of the cached bytes. close drops the landmarker and resets the timestamp, so the
 * next call builds a new one, while the cached model bytes stay.
 */
package health.mitra.landmarker

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * MediaPipe Face Landmarker with a bundled model pinned by SHA-256. Runs on the CPU in
 * VIDEO mode with strictly increasing timestamps.
 */
object FaceLandmarkers {

    private const val MODEL_ASSET = "face_landmarker.task"
    /**
     * Compared with the lowercase hex digest built in model, so it must be 64 lowercase hex
     * characters to ever match.
     */
    private const val MODEL_HASH = BuildConfig.FACE_MODEL_SHA256
    private const val MESH_POINTS = 478

    /** Mesh indices whose normalized coordinates are reported by [detect]. */
    private val POINTS = intArrayOf(1, 33, 263, 234, 454, 10, 152)

    /** Mesh indices returned in frame pixels by [alignmentPoints]. */
    val ALIGN = intArrayOf(468, 473, 1, 61, 291)

    /**
     * Set only after the hash check passes; a failed check leaves it null, so the next call reads
     * and hashes the asset again.
     */
    private var model: ByteBuffer? = null
    private var landmarker: FaceLandmarker? = null
    /**
     * Last timestamp passed to detectForVideo; -1 lets the first frame use the current uptime.
     */
    private var lastMs = -1L

    /**
     * Synchronized so concurrent first calls load and hash the asset once. The duplicate gives
     * each caller its own position and limit, so a reader cannot move the shared buffer's
     * position.
     */
    @Synchronized private fun model(context: Context): ByteBuffer {
        model?.let { return it.duplicate() }
        val bytes = context.assets.open(MODEL_ASSET).use { it.readBytes() }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (sha != MODEL_HASH) throw SecurityException("face landmarker model does not match its pinned hash")
        model = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply { put(bytes); flip() }
        return model!!.duplicate()
    }

    /**
     * Any failure, such as a missing asset or a hash mismatch, yields false; success also fills
     * the cache.
     */
    fun available(context: Context) = try { model(context); true } catch (_: Exception) { false }

    /**
     * Up to two faces are requested, so mesh and alignmentPoints can see and refuse frames with
     * more than one face. Blendshapes are enabled for detect's blink scores.
     */
    private fun create(context: Context): FaceLandmarker = FaceLandmarker.createFromOptions(
        context,
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetBuffer(model(context))
                .setDelegate(Delegate.CPU).build())
            .setRunningMode(RunningMode.VIDEO)
            .setNumFaces(2)
            .setMinFaceDetectionConfidence(0.5f)
            .setMinFacePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .setOutputFaceBlendshapes(true)
            .build()
    )

    fun detect(context: Context, width: Int, height: Int, y: ByteArray, u: ByteArray, v: ByteArray, rotation: Int): Map<String, Any?> {
        val bitmap = Landmarkers.uprightFrame(width, height, y, u, v, rotation)
        // The bitmap is recycled whether or not infer throws.
        val result = try { infer(context, bitmap) } finally { bitmap.recycle() }
        val faces = result.faceLandmarks()
        if (faces.isEmpty()) return mapOf("faces" to 0)

        // Only the first face is reported, although "faces" may count two.
        val mesh = faces[0]
        val points = FloatArray(POINTS.size * 2)
        // Interleaved normalized x, y; for example, mesh point 263 (third in POINTS) lands at
        // indices 4 and 5.
        POINTS.forEachIndexed { i, idx -> points[2 * i] = mesh[idx].x(); points[2 * i + 1] = mesh[idx].y() }
        // Normalized left, top, right, bottom over every mesh point.
        val box = floatArrayOf(
            mesh.minOf { it.x() }, mesh.minOf { it.y() }, mesh.maxOf { it.x() }, mesh.maxOf { it.y() }
        )
        // When blendshapes are absent, both blink scores come back null.
        val blendshapes = if (result.faceBlendshapes().isPresent) result.faceBlendshapes().get().firstOrNull() else null
        fun score(name: String): Double? = blendshapes?.firstOrNull { it.categoryName() == name }?.score()?.toDouble()
        return mapOf(
            "faces" to faces.size,
            "points" to points,
            "box" to box,
            "blink_left" to score("eyeBlinkLeft"),
            "blink_right" to score("eyeBlinkRight"),
        )
    }

    /** The full 478-point mesh (x, y, z per point), returned only when exactly one face is found. */
    fun mesh(context: Context, width: Int, height: Int, y: ByteArray, u: ByteArray, v: ByteArray, rotation: Int): Map<String, Any?> {
        val bitmap = Landmarkers.uprightFrame(width, height, y, u, v, rotation)
        val result = try { infer(context, bitmap) } finally { bitmap.recycle() }
        val faces = result.faceLandmarks()
        // Zero faces, two faces or a short mesh return only the count.
        if (faces.size != 1 || faces[0].size < MESH_POINTS) return mapOf("faces" to faces.size)
        val mesh = faces[0]
        val points = FloatArray(MESH_POINTS * 3)
        for (i in 0 until MESH_POINTS) {
            points[3 * i] = mesh[i].x()
            points[3 * i + 1] = mesh[i].y()
            points[3 * i + 2] = mesh[i].z()
        }
        return mapOf("faces" to 1, "points" to points)
    }

    /** The model's pinned hash, or null when the model cannot be loaded. */
    fun modelHash(context: Context): String? = if (available(context)) MODEL_HASH else null

    private fun infer(context: Context, frame: Bitmap): FaceLandmarkerResult {
        val lm = landmarker ?: create(context).also { landmarker = it }
        // VIDEO mode requires strictly increasing timestamps.
        val ts = SystemClock.uptimeMillis().coerceAtLeast(lastMs + 1); lastMs = ts
        return lm.detectForVideo(BitmapImageBuilder(frame).build(), ts)
    }

    /**
     * Face count plus the [ALIGN] points in frame pixels; the points are only given when
     * exactly one face is present.
     */
    fun alignmentPoints(context: Context, frame: Bitmap): Pair<Int, FloatArray?> {
        // The caller keeps ownership of frame, which is not recycled here.
        val faces = infer(context, frame).faceLandmarks()
        if (faces.size != 1) return faces.size to null
        val mesh = faces[0]
        // The largest ALIGN index is 473, so the mesh needs at least 474 points.
        if (mesh.size <= (ALIGN.maxOrNull() ?: 0)) return 1 to null
        val points = FloatArray(ALIGN.size * 2)
        ALIGN.forEachIndexed { i, idx ->
            points[2 * i] = mesh[idx].x() * frame.width
            points[2 * i + 1] = mesh[idx].y() * frame.height
        }
        return 1 to points
    }

    fun close() {
        landmarker?.close()
        landmarker = null
        lastMs = -1L
    }
}
