package com.elromex.machtlove.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Photo

/**
 * Throws IllegalStateException if the image can't be read; photos then keeps its previous list.
 */
internal suspend fun uploadPhoto(context: Context, uri: Uri, photos: MutableState<List<Photo>>) {
    // Uploads the picked image as JPEG and takes over the photo list it returns.
    val bytes = jpegFrom(context, uri) ?: error("Não consegui ler a imagem")
    photos.value = Api.service.addPhoto(imagePart("file", bytes))
}
