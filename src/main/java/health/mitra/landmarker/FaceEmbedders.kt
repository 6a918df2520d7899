/*
 * Turns a YUV camera frame into an L2-normalised face embedding with an ONNX model. embed rotates
 * the frame upright through Landmarkers and asks FaceLandmarkers for a face count and alignment
 * points. It then warps the face onto TEMPLATE as a 112x112 crop, packs it into planar RGB floats
 * and runs the shared session. That session is created once under a lock, only after the asset's
 * SHA-256 matches the build-time value, and is kept until close. Pixel buffers and bitmaps are
 * zeroed or recycled in finally blocks.
 */
package health.mitra.landmarker

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.nio.FloatBuffer
import java.security.MessageDigest
import kotlin.math.sqrt

object FaceEmbedders {
    private const val MODEL_ASSET = "face_recognition_sface_2021dec_int8.onnx"
    private const val SIZE = 112
    const val MODEL_NAME = "sface-2021dec-int8@d4938df"

    // Reference positions of the five landmarks in the 112x112 aligned crop.
    private val TEMPLATE = floatArrayOf(
        38.2946f, 51.6963f,
        73.5318f, 51.5014f,
        56.0252f, 71.7366f,
        41.5493f, 92.3655f,
        70.7299f, 92.2041f,
    )

    /**
     * Filled lazily by session() and cleared by close(); while null, the next call reloads and
     * re-verifies the model.
     */
    private var session: OrtSession? = null

    @Synchronized
    private fun session(context: Context): OrtSession {
        // A cached session skips re-reading and re-hashing the asset.
        session?.let { return it }
        val bytes = context.assets.open(MODEL_ASSET).use { it.readBytes() }
        // Refuse to load a model whose contents differ from the pinned SHA-256.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // The digest is rendered as lowercase hex, two characters per byte, so the comparison is
        // case-sensitive.
        if (hash != BuildConfig.EMBED_MODEL_SHA256) {
            throw SecurityException("face embedding model does not match its pinned hash")
        }
        val options = OrtSession.SessionOptions()
        options.setIntraOpNumThreads(2)
        return OrtEnvironment.getEnvironment().createSession(bytes, options).also { session = it }
    }

    /**
     * Any exception, including the hash SecurityException, is reported as false.
     */
    fun available(context: Context): Boolean = try { session(context); FaceLandmarkers.available(context) } catch (e: Exception) { false }

    fun embed(context: Context, width: Int, height: Int, y: ByteArray, u: ByteArray, v: ByteArray, rotation: Int): Map<String, Any> {
        // The session is loaded before any bitmap exists, so a hash failure leaves nothing to
        // recycle.
        val model = session(context)
        val frame = Landmarkers.uprightFrame(width, height, y, u, v, rotation)
        try {
            val (faces, points) = FaceLandmarkers.alignmentPoints(context, frame)
            // With zero or several faces, or no points, only the count comes back, e.g. {"faces":
            // 2}.
            if (faces != 1 || points == null) return mapOf("faces" to faces)
            val aligned = align(frame, points)
            // NCHW layout: red fills indices 0..12543, green starts at 12544 and blue at 25088;
            // values stay raw 0..255.
            val pixels = FloatArray(1 * 3 * SIZE * SIZE)
            try {
                val channelSize = SIZE * SIZE
                val ints = IntArray(channelSize)
                aligned.getPixels(ints, 0, SIZE, 0, 0, SIZE, SIZE)
                for (i in 0 until channelSize) {
                    // ARGB_8888 ints: bits 16-23 are red, 8-15 green, 0-7 blue; alpha is dropped.
                    pixels[i] = ((ints[i] shr 16) and 0xFF).toFloat()
                    pixels[channelSize + i] = ((ints[i] shr 8) and 0xFF).toFloat()
                    pixels[2 * channelSize + i] = (ints[i] and 0xFF).toFloat()
                }
                java.util.Arrays.fill(ints, 0)
            } finally {
                aligned.eraseColor(0)
                aligned.recycle()
            }
            return try {
                val vector = infer(model, pixels)
                mapOf("faces" to 1, "model" to MODEL_NAME, "embedding" to vector)
            } finally {
                java.util.Arrays.fill(pixels, 0f)
            }
        } finally {
            frame.recycle()
        }
    }

    private fun infer(model: OrtSession, input: FloatArray): FloatArray {
        OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(),
            FloatBuffer.wrap(input),
            longArrayOf(1, 3, SIZE.toLong(), SIZE.toLong()),
        ).use { tensor ->
            model.run(mapOf(model.inputNames.first() to tensor)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val rows = result[0].value as Array<FloatArray>
                // Copying the first row keeps the vector valid after the result is closed.
                val vector = rows[0].copyOf()
                // L2-normalise the embedding.
                val sum = vector.fold(0.0) { acc, value -> acc + value * value }
                // For example, [3, 4] gives sum 25 and scale 0.2, so [0.6, 0.8]; an all-zero
                // output stays zero instead of dividing by zero.
                val scale = if (sum > 0.0) (1.0 / sqrt(sum)).toFloat() else 0f
                for (i in vector.indices) vector[i] *= scale
                return vector
            }
        }
    }

    // Fits a similarity transform (rotation, uniform scale, translation) from the
    // detected points onto TEMPLATE and warps the frame into a SIZE x SIZE crop.
    private fun align(frame: Bitmap, points: FloatArray): Bitmap {
        // TEMPLATE is indexed per pair, so points must not hold more pairs than TEMPLATE.
        val n = points.size / 2
        var mx = 0f
        var my = 0f
        var tx = 0f
        var ty = 0f
        for (i in 0 until n) {
            mx += points[2 * i]
            my += points[2 * i + 1]
            tx += TEMPLATE[2 * i]
            ty += TEMPLATE[2 * i + 1]
        }
        mx /= n; my /= n; tx /= n; ty /= n
        var cross = 0f
        var dot = 0f
        var norm = 0f
        for (i in 0 until n) {
            val sx = points[2 * i] - mx
            val sy = points[2 * i + 1] - my
            val dx = TEMPLATE[2 * i] - tx
            val dy = TEMPLATE[2 * i + 1] - ty
            // Least-squares fit: a = Σ(s·d)/Σ|s|² and b = Σ(s×d)/Σ|s|² give scale times cosine and
            // sine of the rotation.
            dot += sx * dx + sy * dy
            cross += sx * dy - dx * sy
            norm += sx * sx + sy * sy
        }
        // If all points coincide, norm is zero and an IllegalArgumentException is thrown.
        require(norm > 1e-6f) { "degenerate face points" }
        val a = dot / norm
        val b = cross / norm
        val matrix = Matrix()
        // Maps p to [a −b; b a]p plus a translation that sends the point centroid onto the
        // template centroid; points equal to TEMPLATE give a=1, b=0 and the identity.
        matrix.setValues(floatArrayOf(
            a, -b, tx - (a * mx - b * my),
            b, a, ty - (b * mx + a * my),
            0f, 0f, 1f,
        ))
        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        // Crop areas outside the frame stay transparent black.
        Canvas(out).drawBitmap(frame, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /**
     * Drops the cached session so a later call reloads and re-hashes the model.
     */
    fun close() {
        session?.close()
        session = null
    }
}
