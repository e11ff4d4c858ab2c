// Stand-in for GPUPixel (com.pixpark.gpupixel, a native GPU image-filter library): no registry
// serves it. Filters, sources and sinks link in a chain and frames pass along it unchanged;
// nothing is drawn.
package com.pixpark.gpupixel

/** Keeps the last I420 frame that reached the end of the chain. */
class GPUPixelSinkRawData private constructor() : GPUPixelSink {
    @Volatile private var frame: ByteArray? = null
    @Volatile private var width = 0
    @Volatile private var height = 0

    fun GetWidth() = width
    fun GetHeight() = height
    fun GetI420Buffer(): ByteArray? = frame

    internal fun take(i420: ByteArray, width: Int, height: Int) {
        this.width = width; this.height = height; frame = i420
    }

    companion object {
        fun Create() = GPUPixelSinkRawData()
    }
}
