package com.torterex.android.data.sync

import com.torterex.android.domain.model.MediaKind

/** A local media item of the given [kind]. [uri] is the handle used to re-open the stream later. */
data class LocalAsset(
    val assetKey: String,
    val mediaStoreId: Long,
    val displayName: String,
    val mimeType: String?,
    val kind: MediaKind,
    /** Content hash of the on-disk bytes; null when not known. */
    val contentHash: String?,
    /** Opaque MediaStore-row handle; empty when not set. */
    val uri: String = "",
)
