/*
 * Stand-in for MediaPipe's PoseLandmarker, no model (see VisionTask): 33 landmarks a pose, each
 * visible (1) on a bright pixel and not (0) elsewhere.
 */
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.VisionTask

class PoseLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks() = landmarks
}

class PoseLandmarker private constructor(private val options: PoseLandmarkerOptions) :
    VisionTask(options.baseOptions, options.runningMode) {

    fun detectForVideo(image: MPImage, timestampMs: Long) =
        PoseLandmarkerResult(subjects(image, timestampMs, options.numPoses).map { it.landmarks(33, visibility = true) })

    /** The confidence thresholds are taken and unused: this stand-in scores no detection. */
    class PoseLandmarkerOptions(val baseOptions: BaseOptions?, val runningMode: RunningMode, val numPoses: Int) {
        class Builder {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numPoses = 1

            fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode) = apply { runningMode = value }
            fun setNumPoses(value: Int) = apply { numPoses = value }
            fun setMinPoseDetectionConfidence(value: Float) = this
            fun setMinPosePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun build() = PoseLandmarkerOptions(baseOptions, runningMode, numPoses)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker(options)
    }
}
