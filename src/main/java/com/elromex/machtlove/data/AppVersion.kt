package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

/** Conteúdo de /download/version.json. */
@Serializable
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String = "",
    val minVersionCode: Int = 0,
)
