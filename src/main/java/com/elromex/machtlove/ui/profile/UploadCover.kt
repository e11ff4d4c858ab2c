package com.elromex.machtlove.ui.profile

import android.content.Context
import android.net.Uri
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store

/** Uploads the picked image as cover, refreshes the current user and reports success. */
internal suspend fun uploadCover(context: Context, uri: Uri, show: (String) -> Unit) {
    // An unreadable image throws here, before any upload, so show is never called.
    val bytes = jpegFrom(context, uri) ?: error("Não consegui ler a imagem")
    Api.service.cover(imagePart("file", bytes))
    Store.refreshMe()
    show("Capa atualizada")
}
