/*
 * Static wrappers that forward straight to Android framework and AppCompat APIs: a dialog's back
 * dispatcher, window cutout mode, search auto-complete views, ImageReader builders and camera2
 * session, input and extension configurations. Each method is independent, with no shared state
 * and no required call order. @JvmStatic lets Java callers use them as plain static methods.
 */
package androidx.activity

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraExtensionSession.ExtensionCaptureCallback
import android.hardware.camera2.CameraExtensionSession.StateCallback
import android.hardware.camera2.params.ExtensionSessionConfiguration
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.widget.SearchView
import java.util.concurrent.Executor

object ComponentDialogExternalApiModel {
    @JvmStatic
    fun getBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        // Reads the dialog's property on each call, with nothing cached here.
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(
        params: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int,
    ) {
        // Mutates the caller's params object in place; nothing is applied to a window here.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun noOpAlternate() {
    }

    @JvmStatic
    fun refreshSearchAutoComplete(autoComplete: SearchView.SearchAutoComplete) {
        autoComplete.refreshAutoCompleteResults()
    }

    @JvmStatic
    fun setSearchAutoCompleteInputMethodMode(
        autoComplete: SearchView.SearchAutoComplete,
        mode: Int,
    ) {
        // The mode value is passed through unchecked.
        autoComplete.inputMethodMode = mode
    }

    @JvmStatic
    fun newImageReaderBuilder(width: Int, height: Int): ImageReader.Builder {
        // Returns the builder unbuilt, so the caller can still set options before calling build().
        return ImageReader.Builder(width, height)
    }

    @JvmStatic
    fun newSessionConfiguration(
        sessionType: Int,
        outputConfigurations: List<OutputConfiguration>,
        executor: Executor,
        stateCallback: CameraCaptureSession.StateCallback,
    ): SessionConfiguration {
        // Arguments are forwarded unchanged, keeping the order of the output list.
        return SessionConfiguration(
            sessionType,
            outputConfigurations,
            executor,
            stateCallback
        )
    }

    @JvmStatic
    fun newInputConfiguration(
        multiResolutionInputs: Collection<MultiResolutionStreamInfo>,
        format: Int,
    ): InputConfiguration {
        return InputConfiguration(multiResolutionInputs, format)
    }

    @JvmStatic
    fun newExtensionSessionConfiguration(
        extension: Int,
        outputConfigs: List<OutputConfiguration>,
        executor: Executor,
        callback: StateCallback,
    ): ExtensionSessionConfiguration {
        // The callback here is CameraExtensionSession.StateCallback, not the
        // CameraCaptureSession.StateCallback used for regular sessions.
        return ExtensionSessionConfiguration(
            extension,
            outputConfigs,
            executor,
            callback
        )
    }


    @JvmStatic
    fun asStateCallback(
        callback: Any,
    ): StateCallback {
        // Type checking happens only at runtime: an object of another type throws
        // ClassCastException rather than yielding null.
        return callback as StateCallback
    }

    @JvmStatic
    fun asExtensionCaptureCallback(callback: Any): ExtensionCaptureCallback {
        // Same unchecked cast: a mismatched object throws ClassCastException.
        return callback as ExtensionCaptureCallback
    }

    @JvmStatic
    fun newMultiResolutionStreamInfo(
        streamWidth: Int,
        streamHeight: Int,
        physicalCameraId: String,
    ): MultiResolutionStreamInfo {
        // Describes one stream size on the named physical camera.
        return MultiResolutionStreamInfo(streamWidth, streamHeight, physicalCameraId)
    }
}
