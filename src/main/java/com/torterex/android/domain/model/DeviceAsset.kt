/*
 * Holds one on-device asset's file details, content hash, server photo link and local sync state.
 */
package com.torterex.android.domain.model

/**
 * contentHash, serverPhotoId and uploadedAt are nullable, so an asset can exist without any of
 * them.
 */
data class DeviceAsset(
    val assetKey: String,
    val deviceAlbumId: String,
    val mediaStoreId: Long,
    val uri: String,
    val displayName: String,
    val mimeType: String?,
    val size: Long,
    val dateModified: Long,
    val contentHash: String?,
    val serverPhotoId: String?,
    val uploadedAt: Long?,
    val state: LocalAssetState
)
