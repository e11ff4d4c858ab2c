/*
 * Extends the platform video-capture contract so the camera intent carries a duration limit and a
 * byte-size limit, while the result is still reported as the base contract reports it.
 */
package com.elromex.machtlove.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts

/** Video capture capped to 15 seconds and 49 MiB. */
class CaptureShortVideo :
    ActivityResultContracts.CaptureVideo() {
    /**
     * The extras are added to the intent the base contract builds, so the output Uri it set stays
     * in place.
     */
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_SECONDS)
            .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 51380224L)
}
