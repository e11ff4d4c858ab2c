/*
 * Keeps one back-arrow icon composable, built once and reused; the auto-mirrored arrow flips in
 * right-to-left layouts.
 */
package com.elromex.machtlove.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsExtras {
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar")
    }
}
