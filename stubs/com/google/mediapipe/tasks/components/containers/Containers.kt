/* Stand-in for MediaPipe's result containers: NormalizedLandmark and Category. */
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float, private val visibility: Optional<Float>) {
    fun x() = x
    fun y() = y
    fun z() = z
    fun visibility() = visibility
}

class Category(private val score: Float, private val categoryName: String) {
    fun score() = score
    fun categoryName() = categoryName
}
