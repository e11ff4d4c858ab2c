// Stand-in for GPUPixel (com.pixpark.gpupixel, a native GPU image-filter library): no registry
// serves it. Filters, sources and sinks link in a chain and frames pass along it unchanged;
// nothing is drawn.
package com.pixpark.gpupixel

import android.content.Context

object GPUPixel {
    /** No native library to load. */
    fun Init(context: Context) {}
}
