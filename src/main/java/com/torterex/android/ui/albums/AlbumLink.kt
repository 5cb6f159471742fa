/*
 * Ties a device album to a server album id and a sync mode.
 */
package com.torterex.android.ui.albums

import com.torterex.android.domain.model.SyncMode

data class AlbumLink(
    val deviceAlbumId: String,
    val deviceAlbumName: String,
    val serverAlbumId: String,
    val mode: SyncMode,
)
