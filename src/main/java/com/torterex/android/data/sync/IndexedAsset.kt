package com.torterex.android.data.sync

/** Снимок локально проиндексированного ассета. */
data class IndexedAsset(
    val assetKey: String,
    val serverPhotoId: String?,
    val contentHash: String?,
    val displayName: String,
    val state: String = "",
)
