// Stand-in for GPUPixel (com.pixpark.gpupixel, a native GPU image-filter library): no registry
// serves it. Filters, sources and sinks link in a chain and frames pass along it unchanged;
// nothing is drawn.
package com.pixpark.gpupixel

import java.util.concurrent.ConcurrentHashMap

/** A filter of the given name; it keeps the properties set on it and passes frames on unchanged. */
class GPUPixelFilter private constructor(val name: String) : GPUPixelSource(), GPUPixelSink {
    private val props = ConcurrentHashMap<String, Any>()
    val properties: Map<String, Any> get() = props

    fun SetProperty(property: String, value: Float) { props[property] = value }
    fun SetProperty(property: String, value: FloatArray) { props[property] = value.copyOf() }

    companion object {
        fun Create(name: String) = GPUPixelFilter(name)
    }
}
