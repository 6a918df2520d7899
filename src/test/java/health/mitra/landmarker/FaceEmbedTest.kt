/*
 * Drives the face-embedding methods of the "mitra/landmarker" channel through Dart. A tiny ONNX
 * model is set into FaceEmbedders' private session field by reflection, and Models.place fills the
 * landmark caches so face landmarks load without the pinned files. The After hook closes the
 * embedder and then the landmarkers, so each test starts empty. Onnx writes the model's protobuf
 * bytes by hand: varint tags and lengths, three nodes, the tensor types and one float initializer.
 * The tests check the vector's length and unit norm, that a colour change moves it, the face-count
 * rules, and that closing forces a fresh load.
 */
package health.mitra.landmarker

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import health.mitra.mitra_app.Dart
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceEmbedTest {
    private val dart = Dart()
    /**
     * The field is read and written with a null receiver, as a static field must be.
     */
    private val session = FaceEmbedders::class.java.getDeclaredField("session").apply { isAccessible = true }

    private fun call(method: String, arguments: Map<String, Any>? = null) = dart.call("mitra/landmarker", method, arguments)

    /** Places a small model (mean colour times a 3 x 128 weight) behind the SFace pin. */
    private fun placeEmbedder() {
        Models.place()
        // Weights sin(i * 0.7) for i from 0 to 383 give each of the 128 outputs a different mix of
        // the three channel means, so a colour shift changes the vector.
        val weights = FloatArray(3 * 128) { sin(it * 0.7f) }
        // Setting the session directly skips reading any SFace file; embedAvailable below shows
        // that without this step the session stays null.
        session.set(null, OrtEnvironment.getEnvironment().createSession(Onnx.model(weights), OrtSession.SessionOptions()))
    }

    @After
    fun clear() {
        FaceEmbedders.close()
        Models.clear()
    }

    @Test
    fun embedFaceGivesAUnitVectorThatFollowsTheFace() {
        placeEmbedder()
        // A 20 x 24 bright box in a 40 x 40 frame counts as one face; the reply carries faces,
        // model and embedding.
        val grey = call("embedFace", Frame(40, 40).box(10, 8, 30, 32, luma = 200).arguments()).value as Map<*, *>
        assertEquals(1, grey["faces"])
        assertEquals(FaceEmbedders.MODEL_NAME, grey["model"])
        val vector = grey["embedding"] as FloatArray
        assertEquals(128, vector.size)
        // The sum of squares is 1 within 1e-5, so the returned vector is normalised to unit
        // length.
        assertEquals(1.0, sqrt(vector.sumOf { it * it.toDouble() }), 1e-5)

        // Only the V plane changes, from 128 to 178 inside the box, and the embedding must differ.
        val red = call("embedFace", Frame(40, 40).box(10, 8, 30, 32, luma = 200, red = 178).arguments()).value as Map<*, *>
        assertFalse((red["embedding"] as FloatArray).contentEquals(vector))
    }

    @Test
    fun embedFaceRules() {
        placeEmbedder()
        // A blank frame and a two-face frame reply with the count alone, with no embedding or
        // model key.
        assertEquals(mapOf("faces" to 0), call("embedFace", Frame(40, 40).arguments()).value)
        assertEquals(mapOf("faces" to 2), call("embedFace", Frame(40, 40).box(2, 8, 15, 32).box(20, 8, 36, 32).arguments()).value)
        // A frame without its "u" plane is refused with code ARG.
        assertEquals("ARG", call("embedFace", Frame(40, 40).arguments() - "u").code)
    }

    @Test
    fun embedAvailableIsFalseWithoutTheSFaceFile() {
        Models.place()
        assertEquals(false, call("embedAvailable").value)
        // Asking for availability must not set up a session when the file is absent.
        assertNull(session.get(null))
    }

    @Test
    fun closeEmbedClosesBothAndTheNextCallLoadsAgain() {
        placeEmbedder()
        val frame = Frame(40, 40).box(10, 8, 30, 32).arguments()
        assertEquals(1, (call("embedFace", frame).value as Map<*, *>)["faces"])
        assertEquals("ok", call("closeEmbed").outcome)
        assertNull(session.get(null))
        // closeEmbed also releases the face landmarker held for finding the face.
        assertNull(Models.held(FaceLandmarkers, "landmarker"))
        // The next call loads the model from assets again, where the pinned file is missing.
        assertEquals("LANDMARKER", call("embedFace", frame).code)
    }
}

/** Writes a small ONNX model: GlobalAveragePool, Flatten, then MatMul with a 3 x 128 weight. */
object Onnx {
    /**
     * Accumulates one protobuf message as bytes; each field is appended in call order as a tag
     * followed by its payload.
     */
    private class Message {
        val bytes = ByteArrayOutputStream()

        /**
         * Base-128 varint: seven bits per byte, lowest first, with the top bit set on all but the
         * last byte; 300 is written as 0xAC then 0x02.
         */
        private fun varint(value: Long) {
            var v = value
            // ushr shifts in zeros, so a negative value still ends, after ten bytes.
            while (v and 0x7fL.inv() != 0L) { bytes.write((v and 0x7f or 0x80).toInt()); v = v ushr 7 }
            bytes.write(v.toInt())
        }

        /**
         * Wire type 0: the tag is the field number shifted left by three, then the value as a
         * varint.
         */
        fun int(field: Int, value: Long) = apply { varint((field shl 3).toLong()); varint(value) }
        /**
         * Wire type 2: the tag, then the byte length, then the bytes; text and nested messages
         * both go through here.
         */
        fun raw(field: Int, value: ByteArray) = apply { varint((field shl 3 or 2).toLong()); varint(value.size.toLong()); bytes.write(value) }
        fun text(field: Int, value: String) = raw(field, value.toByteArray())
        fun message(field: Int, value: Message) = raw(field, value.bytes.toByteArray())
    }

    /**
     * NodeProto fields: 1 for each input, 2 for the output, 4 for the operator type.
     */
    private fun node(op: String, output: String, vararg inputs: String) =
        Message().apply { inputs.forEach { text(1, it) } }.text(2, output).text(4, op)

    /**
     * ValueInfoProto with name (1) and type (2); the type holds a tensor type with element type 1
     * and a shape of one dim_value per entry of dims.
     */
    private fun tensor(name: String, vararg dims: Long): Message {
        val shape = Message().apply { dims.forEach { message(1, Message().int(1, it)) } }
        return Message().text(1, name).message(2, Message().message(1, Message().int(1, 1).message(2, shape)))
    }

    fun model(weights: FloatArray): ByteArray {
        // The weights go in as raw little-endian bytes, four per float, as ONNX raw_data expects.
        val data = ByteBuffer.allocate(weights.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        data.asFloatBuffer().put(weights)
        // TensorProto: dims 3 and 128 (field 1 twice), data type 1 (field 2), name "w" (field 8),
        // raw data (field 9).
        val weight = Message().int(1, 3).int(1, 128).int(2, 1).text(8, "w").raw(9, data.array())
        // Shapes run 1 x 3 x 112 x 112, pooled to 1 x 3 x 1 x 1, flattened to 1 x 3, then times 3
        // x 128 to give 1 x 128 under the output name "e".
        val graph = Message().message(1, node("GlobalAveragePool", "p", "x")).message(1, node("Flatten", "f", "p"))
            .message(1, node("MatMul", "e", "f", "w")).text(2, "embed").message(5, weight)
            .message(11, tensor("x", 1, 3, 112, 112)).message(12, tensor("e", 1, 128))
        // ModelProto: field 1 set to 8, the graph in field 7, and one opset import in field 8
        // whose version field (2) is 13.
        return Message().int(1, 8).message(7, graph).message(8, Message().int(2, 13)).bytes.toByteArray()
    }
}
