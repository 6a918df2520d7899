/*
 * Stand-in for MediaPipe's HandLandmarker, no model (see VisionTask): 21 landmarks a hand, its
 * handedness by the half of the frame that holds it, scored by the share of bright pixels in its box.
 */
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.VisionTask

class HandLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val handedness: List<List<Category>>,
) {
    fun landmarks() = landmarks
    fun handedness() = handedness
}

class HandLandmarker private constructor(private val options: HandLandmarkerOptions) :
    VisionTask(options.baseOptions, options.runningMode) {

    fun detectForVideo(image: MPImage, timestampMs: Long): HandLandmarkerResult {
        val hands = subjects(image, timestampMs, options.numHands)
        return HandLandmarkerResult(
            hands.map { it.landmarks(21) },
            hands.map { listOf(Category(it.share(), if (it.onLeft) "Left" else "Right")) },
        )
    }

    /** The confidence thresholds are taken and unused: this stand-in scores no detection. */
    class HandLandmarkerOptions(val baseOptions: BaseOptions?, val runningMode: RunningMode, val numHands: Int) {
        class Builder {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numHands = 1

            fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode) = apply { runningMode = value }
            fun setNumHands(value: Int) = apply { numHands = value }
            fun setMinHandDetectionConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun build() = HandLandmarkerOptions(baseOptions, runningMode, numHands)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options)
    }
}
