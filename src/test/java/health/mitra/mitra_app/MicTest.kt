package health.mitra.mitra_app

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MicTest {
    private val dart = Dart()
    private val permission = Manifest.permission.RECORD_AUDIO

    private fun readers() = Thread.getAllStackTraces().keys.count { it.name == "mitra-mic" && it.isAlive }

    @Test
    fun accessIsGrantedDeniedOrUnknown() {
        assertEquals("unknown", dart.call("mitra/mic", "access").value)
        shadowOf(dart.activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        assertEquals("denied", dart.call("mitra/mic", "access").value)
        shadowOf(dart.activity.application).grantPermissions(permission)
        assertEquals("granted", dart.call("mitra/mic", "access").value)
    }

    @Test
    fun requestWaitsForTheSystemAnswer() {
        val request = dart.send("mitra/mic", "request")
        dart.pump()
        assertEquals(MicChannel.REQUEST_CODE, shadowOf(dart.activity).lastRequestedPermission.requestCode)
        assertNull(request.outcome)
        assertEquals("BUSY", dart.call("mitra/mic", "request").code)
        dart.answerPermission("allow")
        assertEquals("granted", request.value)
        // Held now, so granted at once.
        assertEquals("granted", dart.call("mitra/mic", "request").value)
    }

    @Test
    fun refusalIsDeniedWithRationaleElseBlocked() {
        val denied = dart.send("mitra/mic", "request")
        dart.answerPermission("deny")
        assertEquals("denied", denied.value)
        val blocked = dart.send("mitra/mic", "request")
        dart.answerPermission("never")
        assertEquals("blocked", blocked.value)
    }

    @Test
    fun strayResultsChangeNothing() {
        dart.deliverPermissionResult(MicChannel.REQUEST_CODE, arrayOf(permission), granted = true)
        val request = dart.send("mitra/mic", "request")
        // Another request code's result does not reach the microphone.
        dart.deliverPermissionResult(1, arrayOf(permission), granted = true)
        dart.pump()
        assertNull(request.outcome)
        dart.answerPermission("never")
        assertEquals("blocked", request.value)
    }

    @Test
    fun pcmNeedsThePermission() {
        val events = Dart.Events()
        dart.listen("mitra/mic/pcm", null, events)
        assertEquals(listOf("error PERMISSION"), events.events)
    }

    @Test
    fun pcmStreamsTheSamplesInOrderUntilCancelled() {
        shadowOf(dart.activity.application).grantPermissions(permission)
        val samples = ShortArray(4_800) { (it * 13 - 30_000).toShort() }
        Dart.Microphone(samples).install()
        val events = Dart.Events()
        dart.listen("mitra/mic/pcm", null, events)
        assertTrue(dart.await { events.events.size >= 3 })
        val bytes = ByteArray(samples.size * 2) { i -> (samples[i / 2].toInt() shr (8 * (i % 2))).toByte() }
        for (i in 0 until 3) assertArrayEquals(bytes.copyOfRange(i * 3_200, (i + 1) * 3_200), events.events[i] as ByteArray)

        // Listening again ends the first reader.
        dart.listen("mitra/mic/pcm", null, events)
        assertTrue(dart.await { events.events.size >= 4 })
        assertEquals(1, readers())
        dart.cancel("mitra/mic/pcm")
        assertTrue(dart.await { readers() == 0 })
        val count = events.events.size
        Thread.sleep(300)
        dart.pump()
        assertEquals(count, events.events.size)
    }
}
