/*
 * Uploads the identity form as text and image parts, then on success refreshes the stored profile,
 * confirms and calls onDone, else shows the friendly error text.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableState

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.friendly
import com.elromex.machtlove.data.Store

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun kycSubmit(
    fullName: MutableState<String>,
    cpf: MutableState<String>,
    pix: MutableState<String>,
    doc: MutableState<ByteArray?>,
    selfie: MutableState<ByteArray?>,
    show: (String) -> Unit,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
) {
    val text = "text/plain".toMediaType()
    // A null doc or selfie throws at !! inside runCatching, so it surfaces as a shown error, not a
    // crash.
    val result = runCatching {
        Api.service.kyc(
            fullName.value.trim().toRequestBody(text),
            cpf.value.toRequestBody(text),
            pix.value.trim().toRequestBody(text),
            imagePart("doc", doc.value!!),
            imagePart("selfie", selfie.value!!),
        )
    }
    if (result.isSuccess) {
        Store.refreshMe()
        show("Documentos enviados! Avisaremos quando forem aprovados.")
        onDone()
    }
    result.onFailure { show(it.friendly()) }
    // Reset after either outcome.
    busy.value = false
}
