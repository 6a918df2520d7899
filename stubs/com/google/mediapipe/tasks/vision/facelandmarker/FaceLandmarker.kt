/*
 * Stand-in for MediaPipe's FaceLandmarker, no model (see VisionTask): 478 landmarks a face; with
 * blendshapes asked for, eyeBlinkLeft and eyeBlinkRight are the shares of dark pixels in the upper
 * left and upper right quarters of the face's box.
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.VisionTask
import java.util.Optional

class FaceLandmarkerResult(
    private val faceLandmarks: List<List<NormalizedLandmark>>,
    private val faceBlendshapes: Optional<List<List<Category>>>,
) {
    fun faceLandmarks() = faceLandmarks
    fun faceBlendshapes() = faceBlendshapes
}

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) :
    VisionTask(options.baseOptions, options.runningMode) {

    fun detectForVideo(image: MPImage, timestampMs: Long): FaceLandmarkerResult {
        val faces = subjects(image, timestampMs, options.numFaces)
        val blendshapes = faces.map {
            val midX = (it.left + it.right) / 2
            val midY = (it.top + it.bottom) / 2
            listOf(
                Category(it.share(x1 = midX, y1 = midY, dark = true), "eyeBlinkLeft"),
                Category(it.share(x0 = (it.left + it.right + 1) / 2, y1 = midY, dark = true), "eyeBlinkRight"),
            )
        }
        return FaceLandmarkerResult(
            faces.map { it.landmarks(478) },
            if (options.outputFaceBlendshapes) Optional.of(blendshapes) else Optional.empty(),
        )
    }

    /** The confidence thresholds are taken and unused: this stand-in scores no detection. */
    class FaceLandmarkerOptions(
        val baseOptions: BaseOptions?, val runningMode: RunningMode, val numFaces: Int, val outputFaceBlendshapes: Boolean,
    ) {
        class Builder {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numFaces = 1
            private var outputFaceBlendshapes = false

            fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode) = apply { runningMode = value }
            fun setNumFaces(value: Int) = apply { numFaces = value }
            fun setMinFaceDetectionConfidence(value: Float) = this
            fun setMinFacePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun setOutputFaceBlendshapes(value: Boolean) = apply { outputFaceBlendshapes = value }
            fun build() = FaceLandmarkerOptions(baseOptions, runningMode, numFaces, outputFaceBlendshapes)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}
