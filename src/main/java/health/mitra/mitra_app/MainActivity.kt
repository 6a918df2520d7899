/*
 * Hosts the Flutter UI and wires its native channels when the engine is configured. It registers
 * the two key channels, a MicChannel and an inline "mitra/device_info" channel that reports model
 * and OS and plays capture cues. The MicChannel is kept in a field so the platform permission
 * callback can forward its result, and it stays null until the engine is configured.
 */
package health.mitra.mitra_app

import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {
    /** Receives the microphone permission result. */
    private var mic: MicChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        DeviceKeyChannel.register(flutterEngine.dartExecutor.binaryMessenger)
        FaceTemplateKeyChannel.register(flutterEngine.dartExecutor.binaryMessenger)
        mic = MicChannel(this).also {
            it.register(flutterEngine.dartExecutor.binaryMessenger)
        }

        // Device facts: model and OS version.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "mitra/device_info")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "facts" -> result.success(
                        mapOf(
                            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                            "os_version" to "Android ${Build.VERSION.RELEASE}",
                        )
                    )
                    // Start/end cue for a capture.
                    "beep" -> {
                        // Any kind other than "end", including a missing one, plays the start cue.
                        beep(call.argument<String>("kind") == "end")
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Plays the capture start/end cue on the music stream; the generator is released afterwards.
     */
    private fun beep(end: Boolean) {
        try {
            // The volume is 90 on ToneGenerator's 0–100 scale, and every call builds its own
            // generator.
            val gen = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
            // For example, "end" plays TONE_PROP_BEEP2 for 350 ms, while any other kind plays
            // TONE_PROP_BEEP for 200 ms.
            gen.startTone(
                if (end) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_BEEP,
                if (end) 350 else 200,
            )
            // The release waits 700 ms, longer than the 350 ms maximum tone, so the cue is not cut
            // short.
            Handler(Looper.getMainLooper()).postDelayed({ gen.release() }, 700)
        } catch (e: RuntimeException) {
            // A failed cue must never block a capture.
        }
    }

    @Deprecated("Activity result API needs androidx.activity; the platform call is enough here")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the superclass alone.
        if (requestCode == MicChannel.REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, yields null and counts as
            // denied; only the first entry is read.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            mic?.onPermissionResult(granted)
        }
    }
}
