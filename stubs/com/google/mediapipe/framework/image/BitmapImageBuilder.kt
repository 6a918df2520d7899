/*
 * Stand-in for MediaPipe's image types (MediaPipe Tasks Vision is served by no registry here): an
 * MPImage holds the bitmap it was built from.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
