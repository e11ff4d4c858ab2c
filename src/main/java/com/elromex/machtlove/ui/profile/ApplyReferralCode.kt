/*
 * Submits the entered referral code and reports the outcome through show.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableState

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly

internal suspend fun applyReferralCode(refCode: MutableState<String>, show: (String) -> Unit) {
    // Only success clears the field and refreshes the profile, so a failed code stays in place for
    // editing.
    runCatching { Api.service.referral(mapOf("code" to refCode.value)) }
        .onSuccess { show("Código aplicado!"); refCode.value = ""; Store.refreshMe() }
        .onFailure { show(it.friendly()) }
}
