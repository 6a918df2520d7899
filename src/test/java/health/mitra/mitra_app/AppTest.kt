/*
 * Starts MainActivity through Dart and checks the channels it registers. Each method channel
 * answers an unknown method with notImplemented, each event stream accepts listen, and an
 * unregistered channel also answers notImplemented. It then checks the device facts and the beeps
 * recorded by ShadowToneGenerator.
 */
package health.mitra.mitra_app

import android.media.ToneGenerator
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val dart = Dart()

    @Test
    fun everyChannelAnswersOnceStarted() {
        for (channel in listOf("mitra/device_info", "mitra/device_key", "mitra/face_template_key", "mitra/mic", "mitra/landmarker")) {
            // The channel name is the failure message, so a failing step names its channel.
            assertEquals(channel, "notImplemented", dart.call(channel, "nothing", mapOf("alias" to "a")).outcome)
        }
        for (stream in listOf("mitra/mic/pcm", "mitra/landmarker/progress")) {
            assertEquals(stream, "ok", dart.call(stream, "listen").outcome)
        }
        assertEquals("notImplemented", dart.call("mitra/none", "facts").outcome)
    }

    @Test
    fun factsGiveModelAndOsVersion() {
        val facts = dart.call("mitra/device_info", "facts").value
        // model joins the manufacturer and model with a space, and os_version puts "Android"
        // before the release.
        assertEquals(mapOf("model" to "${Build.MANUFACTURER} ${Build.MODEL}", "os_version" to "Android ${Build.VERSION.RELEASE}"), facts)
    }

    @Test
    fun beepPlaysTheStartAndEndCues() {
        // Clears the tones recorded by earlier tests.
        ShadowToneGenerator.reset()
        assertEquals("ok", dart.call("mitra/device_info", "beep", mapOf("kind" to "start")).outcome)
        assertEquals("ok", dart.call("mitra/device_info", "beep", mapOf("kind" to "end")).outcome)
        val tones = ShadowToneGenerator.getPlayedTones()
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_BEEP2), tones.map { it.type() })
        // start plays TONE_PROP_BEEP for 200 ms and end plays TONE_PROP_BEEP2 for 350 ms, in call
        // order.
        assertEquals(listOf(200L, 350L), tones.map { it.duration().toMillis() })
    }
}
