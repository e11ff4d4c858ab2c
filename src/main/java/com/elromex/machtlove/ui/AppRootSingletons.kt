/*
 * Keeps a replaceable composable lambda that renders WalletScreen and ignores its back-stack
 * entry.
 */
package com.elromex.machtlove.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.elromex.machtlove.ui.wallet.WalletScreen

internal object AppRootSingletons {
    @JvmField
    var walletDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        WalletScreen()
    }
}
