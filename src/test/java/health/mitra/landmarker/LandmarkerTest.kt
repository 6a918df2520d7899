/*
 * Drives the "mitra/landmarker" channel end to end through Dart. It covers model pins and
 * availability, single-frame hand, pose, face and mesh detection, the closing of held landmarkers,
 * and whole-video extraction with progress, pausing and cancelling. Tests that detect call
 * Models.place first, so the caches hold buffers and no pinned file is read. The After hook resets
 * the shared pause flag and then closes and empties everything. Videos are registered on
 * Robolectric media shadows, frames by presentation time and samples by decode order, and held
 * landmarkers are read from private fields by reflection.
 */
package health.mitra.landmarker

import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import health.mitra.mitra_app.Dart
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import standin.ShadowMediaExtractor

@RunWith(RobolectricTestRunner::class)
class LandmarkerTest {
    private val dart = Dart()
    /**
     * Expected replies of handModel and of extractVideo's model_hash once models are placed; the
     * test compares them only as strings.
     */
    private val hand = "fbc2a30080c3c557093b5ddfc334698132eb341044ccee322ccf8bcf3607cde1"
    /**
     * Expected reply of faceMeshModel once the face model is placed.
     */
    private val face = "64184e229b263107bc2b804c6625db1341ff2bb731874b0bcc2fe6544e0bc9ff"

    private fun call(method: String, arguments: Map<String, Any>? = null) = dart.call("mitra/landmarker", method, arguments)
    /**
     * Asserts an "ok" outcome, using the error code and message as the failure text, then returns
     * the reply's value.
     */
    private fun ok(method: String, arguments: Map<String, Any>? = null) =
        call(method, arguments).also { assertEquals("${it.code} ${it.message}", "ok", it.outcome) }.value

    @After
    fun clear() {
        // paused is static and outlives the test, so it is reset here to keep a paused run from
        // holding the next test's jobs.
        Landmarkers.paused = false
        Models.clear()
    }

    @Test
    fun pinsAnswerForMissingAndLoadedModels() {
        // Before placing, both kinds report unavailable and faceMeshModel gives null, while
        // handModel fails with LANDMARKER.
        assertEquals(false, ok("available", mapOf("kind" to "hand")))
        assertEquals(false, ok("available", mapOf("kind" to "pose")))
        assertEquals(false, ok("faceAvailable"))
        assertNull(ok("faceMeshModel"))
        assertEquals("LANDMARKER", call("handModel").code)
        // Nothing is cached until a load verifies.
        assertTrue(Models.landmarkers.isEmpty() && Models.face == null)

        // Once buffers are in the caches, availability and the model hashes answer from them.
        Models.place()
        assertEquals(true, ok("available", mapOf("kind" to "pose")))
        assertEquals(hand, ok("handModel"))
        assertEquals(true, ok("faceAvailable"))
        assertEquals(face, ok("faceMeshModel"))
    }

    @Test
    fun detectFrameFindsAHandAndItsSide() {
        Models.place()
        // An 8 x 6 frame whose lit box covers columns 1 to 2 and rows 1 to 4, in the left half.
        val left = ok("detectFrame", Frame(8, 6).box(1, 1, 3, 5).arguments()) as Map<*, *>
        val points = left["points"] as FloatArray
        assertEquals(63, points.size)
        // In normalised coordinates every point lies within the box: x from 1/8 to 3/8 and y from
        // 1/6 to 5/6.
        for (i in 0 until 21) assertTrue(points[3 * i] in 1f / 8..3f / 8 && points[3 * i + 1] in 1f / 6..5f / 6)
        // The 21 points must sit at 21 distinct (x, y) places.
        assertEquals(21, points.indices.filter { it % 3 == 0 }.map { points[it] to points[it + 1] }.toSet().size)
        assertEquals("Left", left["handedness"])
        assertEquals(1.0, left["score"])

        // Lit pixels are columns 5 to 7 of rows 0 to 1 and column 5 of rows 2 to 3, in the right
        // half.
        val right = ok("detectFrame", Frame(8, 6).box(5, 0, 8, 2).box(5, 2, 6, 4).arguments()) as Map<*, *>
        assertEquals("Right", right["handedness"])
        // Those are 8 of the 12 pixels in their 3 x 4 bounding area, and the expected score is
        // 8/12; the fully lit box above gives 1.0.
        assertEquals(8.0 / 12, right["score"] as Double, 1e-6)
    }

    @Test
    fun detectFrameFindsAPoseAndWhatIsVisible() {
        Models.place()
        // A lit 6 x 6 square whose lower left 3 x 3 is dark, plus one lit pixel at column 2, row
        // 8, below it.
        val frame = Frame(10, 10).box(2, 2, 8, 8).box(2, 5, 5, 8, luma = 0).box(2, 8, 3, 9)
        val pose = ok("detectFrame", frame.arguments("kind" to "pose")) as Map<*, *>
        val points = pose["points"] as FloatArray
        val visibility = pose["visibility"] as FloatArray
        assertEquals(99, points.size)
        for (i in 0 until 33) {
            // Each normalised point is scaled back to a pixel at index row * 10 + column, and its
            // visibility must be 1 on a lit pixel and 0 on a dark one.
            val bright = frame.y[(points[3 * i + 1] * 10).toInt() * 10 + (points[3 * i] * 10).toInt()] != 0.toByte()
            assertEquals(if (bright) 1f else 0f, visibility[i])
        }
        // Both values must occur, so some pose points land on dark pixels.
        assertEquals(setOf(0f, 1f), visibility.toSet())
    }

    @Test
    fun detectFrameRules() {
        Models.place()
        // A blank frame gives a null value rather than an error.
        assertNull(ok("detectFrame", Frame(8, 6).arguments()))
        assertEquals("ARG", call("detectFrame", Frame(8, 6).arguments() - "v").code)
        // A zero width is refused with ARG, as a missing plane is.
        assertEquals("ARG", call("detectFrame", Frame(8, 6).arguments("width" to 0)).code)
        Models.clear()
        // With the caches emptied, the load meets the missing pinned files and fails with
        // LANDMARKER.
        assertEquals("LANDMARKER", call("detectFrame", Frame(8, 6).arguments()).code)
    }

    @Test
    fun uprightFrameTurnsAndConvertsColour() {
        // One top left pixel with Y 100, U 128 and V 178; the expected RGB (170, 64, 100) fits R =
        // 100 + 1.402 x 50 and G = 100 - 0.714 x 50, with B unchanged because U is neutral.
        val frame = Frame(4, 2).box(0, 0, 1, 1, luma = 100, red = 178)
        val turned = Landmarkers.uprightFrame(4, 2, frame.y, frame.u, frame.v, 90)
        // A 90 degree turn swaps the sides, so 4 x 2 becomes 2 x 4.
        assertEquals(2 to 4, turned.width to turned.height)
        // Rotated clockwise: the top left pixel goes to the top right.
        assertEquals(Color.rgb(170, 64, 100), turned.getPixel(1, 0))
        assertEquals(Color.BLACK, turned.getPixel(0, 0))
    }

    /** Whether a landmarker that the code held refuses frames, as a closed one does. */
    private fun closed(task: Any?): Boolean {
        // Feeds a 2 x 2 image at the largest timestamp; only an IllegalStateException counts as
        // closed, while success or any other failure does not.
        val image = BitmapImageBuilder(Frame(2, 2).bitmap()).build()
        return runCatching {
            when (task) {
                is HandLandmarker -> task.detectForVideo(image, Long.MAX_VALUE)
                is PoseLandmarker -> task.detectForVideo(image, Long.MAX_VALUE)
                is FaceLandmarker -> task.detectForVideo(image, Long.MAX_VALUE)
            }
        }.exceptionOrNull() is IllegalStateException
    }

    @Test
    fun closeLiveClosesBothLandmarkers() {
        Models.place()
        ok("detectFrame", Frame(8, 6).arguments())
        ok("detectFrame", Frame(8, 6).arguments("kind" to "pose"))
        // Read before closeLive, which clears both fields.
        val tasks = listOf(Models.held(Landmarkers, "liveHand"), Models.held(Landmarkers, "livePose"))
        ok("closeLive")
        // Each must have existed and must now refuse frames.
        assertTrue(tasks.all { it != null && closed(it) })
        assertEquals(listOf(null, null), listOf(Models.held(Landmarkers, "liveHand"), Models.held(Landmarkers, "livePose")))
    }

    @Test
    fun detectFaceGivesPointsBoxAndBlinks() {
        Models.place()
        // A face from (4, 2) to (20, 18) whose upper left quarter holds a dark 4 x 4 eye.
        val frame = Frame(24, 20).box(4, 2, 20, 18).box(6, 4, 10, 8, luma = 0)
        val found = ok("detectFace", frame.arguments()) as Map<*, *>
        assertEquals(1, found["faces"])
        // A found face returns 14 point values.
        assertEquals(14, (found["points"] as FloatArray).size)
        val box = found["box"] as FloatArray
        assertTrue(box[0] >= 4f / 24 && box[1] >= 2f / 20 && box[2] <= 20f / 24 && box[3] <= 18f / 20)
        // The eye quarter is 8 x 8 = 64 pixels, of which the dark 4 x 4 eye makes 16, giving
        // 16/64; the other quarter has no dark pixels, giving 0.
        assertEquals(16.0 / 64, found["blink_left"])
        assertEquals(0.0, found["blink_right"])
        // A blank frame replies with the count alone.
        assertEquals(mapOf("faces" to 0), ok("detectFace", Frame(24, 20).arguments()))
        assertEquals("ARG", call("detectFace", frame.arguments() - "y").code)
    }

    @Test
    fun detectFaceMeshGivesTheMeshForOneFaceOnly() {
        Models.place()
        val one = ok("detectFaceMesh", Frame(24, 20).box(4, 2, 20, 18).arguments()) as Map<*, *>
        assertEquals(1, one["faces"])
        // 478 points of three coordinates each, 1434 floats, for the single face.
        assertEquals(478 * 3, (one["points"] as FloatArray).size)
        // With two faces only the count comes back, with no mesh.
        assertEquals(mapOf("faces" to 2), ok("detectFaceMesh", Frame(24, 20).box(1, 2, 8, 18).box(12, 2, 20, 18).arguments()))
        assertEquals("ARG", call("detectFaceMesh", Frame(24, 20).arguments("height" to 0)).code)
    }

    @Test
    fun closeFaceClosesTheFaceLandmarker() {
        Models.place()
        ok("detectFace", Frame(8, 6).arguments())
        // Read before closeFace, which sets the field to null.
        val task = Models.held(FaceLandmarkers, "landmarker")
        ok("closeFace")
        assertTrue(task != null && closed(task))
        assertNull(Models.held(FaceLandmarkers, "landmarker"))
    }

    /** Registers a video at [path]: its frames by presentation time, its samples in decode order. */
    private fun video(path: String, frames: Map<Long, Frame>, decodeOrder: List<Long> = frames.keys.toList()) {
        // The extractor gets an 8 x 6 AVC track whose samples come in decodeOrder, while the
        // retriever gets a bitmap for each presentation time.
        ShadowMediaExtractor.addVideo(path, MediaFormat.createVideoFormat("video/avc", 8, 6), decodeOrder.toLongArray())
        for ((time, frame) in frames) ShadowMediaMetadataRetriever.addFrame(path, time, frame.bitmap())
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "8")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "6")
    }

    @Test
    fun extractVideoDetectsEveryFrameWithProgress() {
        Models.place()
        val left = Frame(8, 6).box(0, 0, 3, 6)
        val right = Frame(8, 6).box(5, 0, 8, 6)
        val none = Frame(8, 6)
        // The last two samples fall in one millisecond, which VIDEO mode refuses unless shifted.
        video("/v/five.mp4", mapOf(0L to left, 33_000L to none, 66_000L to right, 100_000L to left, 100_400L to none),
            decodeOrder = listOf(0L, 100_000L, 33_000L, 66_000L, 100_400L))
        val progress = Dart.Events()
        dart.listen("mitra/landmarker/progress", null, progress)

        val result = ok("extractVideo", mapOf("path" to "/v/five.mp4", "job_id" to "j1")) as Map<*, *>
        // One visible flag per sample, in presentation order, although the decode order put 100
        // 000 second.
        assertArrayEquals(byteArrayOf(1, 0, 1, 1, 0), result["visible"] as ByteArray)
        assertEquals(listOf("Left", null, "Right", "Left", null), result["handedness"])
        // 100 400 comes back as it was registered, with no shift applied.
        assertArrayEquals(longArrayOf(0, 33_000, 66_000, 100_000, 100_400), result["timestamps_us"] as LongArray)
        assertEquals(5 * 63, (result["points"] as FloatArray).size)
        assertArrayEquals(doubleArrayOf(1.0, 0.0, 1.0, 1.0, 0.0), result["scores"] as DoubleArray, 1e-9)
        assertEquals(hand, result["model_hash"])
        assertEquals("android", result["platform"])
        // Each event names the job with done and total; this run expects exactly the events for 4
        // and 5 of 5.
        assertEquals(listOf(4, 5).map { mapOf("job_id" to "j1", "done" to it, "total" to 5) }, progress.events)
    }

    @Test
    fun extractVideoCancelPauseAndNoVideoTrack() {
        Models.place()
        video("/v/one.mp4", mapOf(0L to Frame(8, 6).box(0, 0, 2, 2)))
        // A cancel sent before the job exists still makes the next run under that id fail with
        // CANCELLED.
        ok("cancel", mapOf("job_id" to "early"))
        assertEquals("CANCELLED", call("extractVideo", mapOf("path" to "/v/one.mp4", "job_id" to "early")).code)
        // A retry under the same id runs.
        assertEquals("ok", call("extractVideo", mapOf("path" to "/v/one.mp4", "job_id" to "early")).outcome)
        ok("setPaused", mapOf("paused" to true))
        // send returns without pumping, so the reply stays open while extraction is paused.
        val held = dart.send("mitra/landmarker", "extractVideo", mapOf("path" to "/v/one.mp4", "job_id" to "held"))
        // For 600 ms the paused job gives no outcome at all.
        assertTrue(!dart.await(600) { held.outcome != null })
        ok("setPaused", mapOf("paused" to false))
        assertTrue(dart.await { held.outcome == "ok" })

        ok("setPaused", mapOf("paused" to true))
        val cancelled = dart.send("mitra/landmarker", "extractVideo", mapOf("path" to "/v/one.mp4", "job_id" to "paused"))
        // A cancel while paused ends the held job with CANCELLED instead of leaving it waiting.
        ok("cancel", mapOf("job_id" to "paused"))
        assertTrue(dart.await { cancelled.outcome != null })
        assertEquals("CANCELLED", cancelled.code)

        ok("setPaused", mapOf("paused" to false))
        // An audio-only file has no video track, so extractVideo fails with LANDMARKER and the
        // exception's class name as its message.
        ShadowMediaExtractor.addVideo("/v/sound.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 16_000, 1), longArrayOf(0))
        val noVideo = call("extractVideo", mapOf("path" to "/v/sound.m4a", "job_id" to "j3"))
        assertEquals("LANDMARKER IllegalStateException", "${noVideo.code} ${noVideo.message}")
    }
}
