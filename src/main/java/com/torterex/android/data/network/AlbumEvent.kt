package com.torterex.android.data.network

import com.torterex.android.data.network.dto.PhotoDto

sealed interface AlbumEvent {
    /** A photo was created or updated. */
    data class PhotoUpserted(val photo: PhotoDto) : AlbumEvent

    data class PhotoDeleted(val photoId: String) : AlbumEvent

    /** The album itself changed (updated or deleted). */
    data object AlbumChanged : AlbumEvent

    /** A like or comment on that photo changed. */
    data class SocialChanged(val photoId: String) : AlbumEvent

    /** Synthetic: the stream dropped and is being reopened, so events may have been missed. */
    data object Reconnected : AlbumEvent
}
