package com.elromex.machtlove.ui.profile

import android.content.Context
import android.net.Uri

/** Reads the picked video's bytes from its content Uri. */
internal fun readVideoBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
