/*
 * Fixed ARGB colors for the app; Theme.kt puts several into the dark color scheme, and the rest
 * are public for direct use.
 */
package com.elromex.machtlove.ui.theme

import androidx.compose.ui.graphics.Color

val Pink = Color(0xFFFF3D7F)
val PinkDark = Color(0xFFC2185B)
val Violet = Color(0xFF8E5CFF)
val Night = Color(0xFF0F0D14)
val NightSurface = Color(0xFF1A1722)
val NightSurface2 = Color(0xFF241F2E)
val Online = Color(0xFF2ECC71)
val Busy = Color(0xFFFFB020)
val LiveRed = Color(0xFFFF2D55)
val Gold = Color(0xFFFFC94D)

