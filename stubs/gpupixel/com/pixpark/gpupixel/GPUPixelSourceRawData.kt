// Stand-in for GPUPixel (com.pixpark.gpupixel, a native GPU image-filter library): no registry
// serves it. Filters, sources and sinks link in a chain and frames pass along it unchanged;
// nothing is drawn.
package com.pixpark.gpupixel

class GPUPixelSourceRawData private constructor() : GPUPixelSource() {
    /** Passes a copy of the tightly packed I420 frame (the app's [type] 0, stride = width) along the chain. */
    fun ProcessData(data: ByteArray, width: Int, height: Int, stride: Int, type: Int) {
        pass(data.copyOf(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)), width, height)
    }

    companion object {
        fun Create() = GPUPixelSourceRawData()
    }
}
