package com.torterex.android.data.sync

/** What was uploaded for a local asset. Any field can be null. */
data class Provenance(
    val serverAlbumId: String?,
    val serverPhotoId: String?,
    val originalHash: String?,
    val deviceAlbumId: String?,
    val mode: String?,
    val assetKey: String?,
)
