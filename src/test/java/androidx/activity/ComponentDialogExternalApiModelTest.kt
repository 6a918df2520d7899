/*
 * Exercises the static helpers of ComponentDialogExternalApiModel under Robolectric, checking that
 * each one returns or writes exactly what the platform object it wraps holds. A Dart instance
 * starts MainActivity, whose activity is the context for the dialog and the search box. The search
 * test pumps the main looper through Dart.await so the filtered popup can appear. The camera2
 * helpers build configurations on a direct executor and are checked against the arguments passed
 * in. The cast helpers must return their argument unchanged and throw for the other callback type.
 */
package androidx.activity

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraExtensionSession
import android.hardware.camera2.CameraExtensionCharacteristics
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.util.Size
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import androidx.appcompat.widget.SearchView
import health.mitra.mitra_app.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentDialogExternalApiModelTest {
    /**
     * Its init installs the keystore and microphone and starts MainActivity, so each test instance
     * has a live activity to use as Context.
     */
    private val dart = Dart()
    /**
     * Runs each task on the calling thread at once, so the configurations below need no thread of
     * their own.
     */
    private val executor = java.util.concurrent.Executor { it.run() }

    /**
     * A do-nothing extension callback shared by camera2Builders and callbackCasts, so assertSame
     * can check identity in both.
     */
    private val stateCallback = object : CameraExtensionSession.StateCallback() {
        override fun onConfigured(session: CameraExtensionSession) {}
        override fun onConfigureFailed(session: CameraExtensionSession) {}
    }

    @Test
    fun dialogAndWindow() {
        val dialog = ComponentDialog(dart.activity)
        // The helper must hand back the dialog's own dispatcher object, not an equal copy.
        assertSame(dialog.onBackInvokedDispatcher, ComponentDialogExternalApiModel.getBackInvokedDispatcher(dialog))
        val params = WindowManager.LayoutParams()
        ComponentDialogExternalApiModel.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode)
        // Stored as passed, with no range check.
        ComponentDialogExternalApiModel.setLayoutInDisplayCutoutMode(params, 99)
        assertEquals(99, params.layoutInDisplayCutoutMode)
        ComponentDialogExternalApiModel.noOp()
        ComponentDialogExternalApiModel.noOpAlternate()
    }

    @Test
    fun searchBox() {
        val box = SearchView.SearchAutoComplete(dart.activity)
        box.setAdapter(ArrayAdapter(dart.activity, android.R.layout.simple_list_item_1, listOf("apple", "apricot", "banana")))
        // With threshold 2, the one-letter text "a" must not open the popup, while "ap" must,
        // because it matches "apple" and "apricot".
        box.threshold = 2
        dart.activity.setContentView(box)
        box.requestFocus()
        box.setText("a")
        ComponentDialogExternalApiModel.refreshSearchAutoComplete(box)
        // Gives a late popup up to 500 ms to appear before the negative check below.
        dart.await(500) { box.isPopupShowing }
        assertFalse(box.isPopupShowing)
        box.setText("ap")
        ComponentDialogExternalApiModel.refreshSearchAutoComplete(box)
        assertTrue(dart.await { box.isPopupShowing })
        // After filtering, the adapter holds only the two "ap" matches out of the three entries.
        assertEquals(2, box.adapter.count)

        ComponentDialogExternalApiModel.setSearchAutoCompleteInputMethodMode(box, PopupWindow.INPUT_METHOD_NOT_NEEDED)
        assertEquals(PopupWindow.INPUT_METHOD_NOT_NEEDED, box.inputMethodMode)
    }

    @Test
    fun camera2Builders() {
        // The helper returns an unbuilt builder, so the test calls build and reads the size back.
        val reader = ComponentDialogExternalApiModel.newImageReaderBuilder(640, 480).build()
        assertEquals(640 to 480, reader.width to reader.height)

        // One 640 x 480 SurfaceTexture output, reused for both the capture and the extension
        // configuration.
        val outputs = listOf(OutputConfiguration(Size(640, 480), SurfaceTexture::class.java))
        val captureCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {}
            override fun onConfigureFailed(session: CameraCaptureSession) {}
        }
        // The session type, the outputs list and the callback are each expected back unchanged,
        // the callback by identity.
        val session = ComponentDialogExternalApiModel.newSessionConfiguration(SessionConfiguration.SESSION_HIGH_SPEED, outputs, executor, captureCallback)
        assertEquals(SessionConfiguration.SESSION_HIGH_SPEED, session.sessionType)
        assertEquals(outputs, session.outputConfigurations)
        assertSame(captureCallback, session.stateCallback)

        val info = ComponentDialogExternalApiModel.newMultiResolutionStreamInfo(1920, 1080, "2")
        assertEquals(Triple(1920, 1080, "2"), Triple(info.width, info.height, info.physicalCameraId))
        // Passing two stream infos makes the configuration report itself as multi resolution, and
        // the format is kept as ImageFormat.PRIVATE.
        val input = ComponentDialogExternalApiModel.newInputConfiguration(listOf(info, MultiResolutionStreamInfo(640, 480, "3")), ImageFormat.PRIVATE)
        assertTrue(input.isMultiResolution)
        assertEquals(ImageFormat.PRIVATE, input.format)

        // EXTENSION_NIGHT, the shared outputs and the shared callback must come back as they were
        // passed.
        val extension = ComponentDialogExternalApiModel.newExtensionSessionConfiguration(
            CameraExtensionCharacteristics.EXTENSION_NIGHT, outputs, executor, stateCallback)
        assertEquals(CameraExtensionCharacteristics.EXTENSION_NIGHT, extension.extension)
        assertEquals(outputs, extension.outputConfigurations)
        assertSame(stateCallback, extension.stateCallback)
    }

    @Test
    fun callbackCasts() {
        assertSame(stateCallback, ComponentDialogExternalApiModel.asStateCallback(stateCallback))
        val capture = object : CameraExtensionSession.ExtensionCaptureCallback() {}
        assertSame(capture, ComponentDialogExternalApiModel.asExtensionCaptureCallback(capture))
        // Casting across the two callback types fails with ClassCastException rather than
        // returning null.
        assertThrows(ClassCastException::class.java) { ComponentDialogExternalApiModel.asStateCallback(capture) }
        assertThrows(ClassCastException::class.java) { ComponentDialogExternalApiModel.asExtensionCaptureCallback(stateCallback) }
    }
}
