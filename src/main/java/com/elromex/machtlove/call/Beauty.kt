/*
 * Holds beauty-filter strengths and derives whether face detection is needed and whether the
 * filter changes anything.
 */
package com.elromex.machtlove.call

// 美颜参数：磨皮、美白，以及需要人脸检测的瘦脸/眼睛/唇色/腮红
data class Beauty(
    val smooth: Float = 0.6f, val white: Float = 0.3f,
    val thin: Float = 0f, val eye: Float = 0f, val lips: Float = 0f, val blush: Float = 0f,
) {
    val needsFace: Boolean get() = (thin > 0f || eye > 0f || lips > 0f || blush > 0f) && !GpuEffects.faceBlocked
    /**
     * With face effects blocked, only smoothing and whitening matter, so thin = 0.5 with both at 0
     * counts as neutral.
     */
    val neutral: Boolean get() = smooth == 0f && white == 0f && !needsFace
}
