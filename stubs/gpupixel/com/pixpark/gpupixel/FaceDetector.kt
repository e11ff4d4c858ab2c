// Stand-in for GPUPixel (com.pixpark.gpupixel, a native GPU image-filter library): no registry
// serves it. Filters, sources and sinks link in a chain and frames pass along it unchanged;
// nothing is drawn.
package com.pixpark.gpupixel

class FaceDetector private constructor() {
    /** Finds no face: no landmarks. */
    fun detect(data: ByteArray, width: Int, height: Int, stride: Int, format: Int, frameType: Int): FloatArray? = FloatArray(0)

    companion object {
        fun Create() = FaceDetector()
    }
}
