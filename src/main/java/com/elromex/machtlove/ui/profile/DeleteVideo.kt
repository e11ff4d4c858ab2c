package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store

/** Removes the video and refreshes the current user. */
internal suspend fun deleteVideo() {
    Api.service.deleteVideo()
    // Runs only after the delete returns; if it throws, no refresh happens.
    Store.refreshMe()
}
