/*
 * Deletes one photo on the server and shows the list the server returns.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Photo

internal suspend fun deletePhoto(photo: Photo, photos: MutableState<List<Photo>>) {
    // If the call throws, the assignment is skipped and the old list stays.
    photos.value = Api.service.deletePhoto(photo.id)
}
