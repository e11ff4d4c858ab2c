/*
 * Reads the picked image into bytes, uploads them under the part name file, then refreshes the
 * profile and reports the outcome.
 */
package com.elromex.machtlove.ui.profile

import android.content.Context
import android.net.Uri

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly

internal suspend fun uploadAvatar(context: Context, uri: Uri, show: (String) -> Unit) {
    // If the image can't be read, the function returns early without uploading.
    val bytes = jpegFrom(context, uri) ?: run { show("Não consegui ler a imagem"); return }
    runCatching { Api.service.avatar(imagePart("file", bytes)) }
        .onSuccess { Store.refreshMe(); show("Foto atualizada") }
        .onFailure { show(it.friendly()) }
}
