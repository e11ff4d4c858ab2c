// Stand-in for GPUPixel (com.pixpark.gpupixel, a native GPU image-filter library): no registry
// serves it. Filters, sources and sinks link in a chain and frames pass along it unchanged;
// nothing is drawn.
package com.pixpark.gpupixel

import java.util.concurrent.CopyOnWriteArrayList

/** Something a source can pass frames to: a filter or a raw-data sink. */
sealed interface GPUPixelSink

open class GPUPixelSource internal constructor() {
    private val sinks = CopyOnWriteArrayList<GPUPixelSink>()

    fun AddSink(sink: GPUPixelSink) { sinks.add(sink) }
    fun RemoveAllSinks() { sinks.clear() }

    /** Hands an I420 frame to every linked sink. */
    internal fun pass(i420: ByteArray, width: Int, height: Int) {
        for (sink in sinks) when (sink) {
            is GPUPixelFilter -> sink.pass(i420, width, height)
            is GPUPixelSinkRawData -> sink.take(i420, width, height)
        }
    }
}
