/* Stand-in for MediaPipe's BaseOptions and Delegate: the model buffer a task is made from. */
package com.google.mediapipe.tasks.core

import java.nio.ByteBuffer

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetBuffer: ByteBuffer?, val delegate: Delegate) {
    class Builder {
        private var modelAssetBuffer: ByteBuffer? = null
        private var delegate = Delegate.CPU

        fun setModelAssetBuffer(value: ByteBuffer) = apply { modelAssetBuffer = value }
        fun setDelegate(value: Delegate) = apply { delegate = value }
        fun build() = BaseOptions(modelAssetBuffer, delegate)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
