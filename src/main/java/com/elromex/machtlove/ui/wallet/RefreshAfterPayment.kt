/*
 * Reloads wallet state after a payment by passing the screen's three state holders to load.
 */
package com.elromex.machtlove.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.elromex.machtlove.data.Me
import com.elromex.machtlove.data.Wallet
import com.elromex.machtlove.data.Withdrawals

/**
 * Wallet and withdrawals are handed over as mutable holders, me only as read-only State.
 */
internal suspend fun refreshAfterPayment(wallet: MutableState<Wallet?>, me: State<Me?>, withdrawals: MutableState<Withdrawals?>) { load(wallet, me, withdrawals) }
