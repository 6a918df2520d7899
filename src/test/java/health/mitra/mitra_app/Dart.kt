package health.mitra.mitra_app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import standin.AndroidKeyStoreProvider

/**
 * The Dart side, for the tests and the start: installs the keystore, starts MainActivity under
 * Robolectric and sends calls through its engine's messenger, running the main looper meanwhile.
 */
class Dart {
    val activity: MainActivity
    private val executor get() = activity.flutterEngine.dartExecutor
    private var pumped = System.nanoTime()

    init {
        AndroidKeyStoreProvider.install()
        Microphone(ShortArray(0)).install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
    }

    /** One reply of the platform side, as Dart receives it. */
    class Reply : MethodChannel.Result {
        @Volatile var outcome: String? = null
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun success(result: Any?) { value = result; outcome = "ok" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode; message = errorMessage; outcome = "error"
        }
        override fun notImplemented() { outcome = "notImplemented" }
    }

    /** Runs what is due on the main looper, its clock following the real one. */
    fun pump() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - pumped))
        pumped = now
    }

    /** Pumps until [done] holds or [timeoutMs] passes; says whether it holds. */
    fun await(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(2)
        }
    }

    fun send(channel: String, method: String, arguments: Any? = null) =
        Reply().also { executor.invokeMethod(channel, method, arguments, it) }

    fun call(channel: String, method: String, arguments: Any? = null) =
        send(channel, method, arguments).also { reply -> await { reply.outcome != null } }

    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) =
        Reply().also { executor.listen(channel, arguments, events, it); await { it.outcome != null } }

    fun cancel(channel: String) = Reply().also { executor.cancel(channel, it); await { it.outcome != null } }

    /**
     * Answers the open permission request as its user does: allow grants it; deny refuses it with a
     * rationale to show; never refuses it with none. Returns false when no request is open.
     */
    fun answerPermission(answer: String): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        val granted = answer == "allow"
        for (permission in request.requestedPermissions) {
            if (granted) shadowOf(activity.application).grantPermissions(permission)
            else shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, answer == "deny")
        }
        deliverPermissionResult(request.requestCode, request.requestedPermissions, granted)
        return true
    }

    /** Delivers a permission result to the activity as Android does, through its activity results. */
    fun deliverPermissionResult(requestCode: Int, permissions: Array<String>, granted: Boolean) {
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data)
    }

    /** Collects what Dart receives on an event stream. */
    class Events : EventChannel.EventSink {
        val events = CopyOnWriteArrayList<Any?>()
        override fun success(event: Any?) { events += event }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += "error $errorCode" }
        override fun endOfStream() { events += "end" }
    }

    /** A microphone that plays [samples] and then silence, in real time at 16 kHz, as a device's does. */
    class Microphone(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
        private var next = 0

        /** Makes this the device's microphone, heard by every recorder from where it is now. */
        fun install() = ShadowAudioRecord.setSourceProvider { this }

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = samples.getOrElse(next++) { 0 }
            Thread.sleep(sizeInShorts / 16L)
            return sizeInShorts
        }
    }
}
