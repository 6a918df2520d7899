package health.mitra.landmarker

import java.nio.ByteBuffer

/** A black frame as YUV planes, with boxes [x0, x1) by [y0, y1) painted in one colour. */
class Frame(val width: Int, val height: Int) {
    val y = ByteArray(width * height)
    val u = ByteArray(width * height) { 128.toByte() }
    val v = ByteArray(width * height) { 128.toByte() }

    fun box(x0: Int, y0: Int, x1: Int, y1: Int, luma: Int = 255, red: Int = 128) = apply {
        for (row in y0 until y1) for (x in x0 until x1) {
            y[row * width + x] = luma.toByte()
            v[row * width + x] = red.toByte()
        }
    }

    fun arguments(vararg more: Pair<String, Any>) =
        mapOf("width" to width, "height" to height, "y" to y, "u" to u, "v" to v, *more)

    fun bitmap() = Landmarkers.uprightFrame(width, height, y, u, v, 0)
}

/**
 * The model files are not shipped and their pin stays in force; tests begin behind it by placing
 * model buffers in the caches that a verified load fills.
 */
object Models {
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    val landmarkers get() = field(Landmarkers::class.java, "models").get(null) as MutableMap<String, ByteBuffer>
    var face: ByteBuffer?
        get() = field(FaceLandmarkers::class.java, "model").get(null) as ByteBuffer?
        set(value) = field(FaceLandmarkers::class.java, "model").set(null, value)

    /** What a landmarker object holds in its private field [name]. */
    fun held(owner: Any, name: String): Any? = field(owner.javaClass, name).get(null)

    fun place() {
        landmarkers["hand_landmarker.task"] = ByteBuffer.allocateDirect(1)
        landmarkers["pose_landmarker_lite.task"] = ByteBuffer.allocateDirect(1)
        face = ByteBuffer.allocateDirect(1)
    }

    fun clear() {
        Landmarkers.closeLive()
        FaceLandmarkers.close()
        landmarkers.clear()
        face = null
    }
}
