package com.torterex.android.data.network

import com.torterex.android.data.network.dto.AlbumDto

/** A decoded, personal SSE event. */
sealed interface PersonalEvent {
    /** `album.created` / `album.updated` — `data` is an `AlbumDTO`. */
    data class AlbumUpserted(val album: AlbumDto) : PersonalEvent

    /** `album.deleted` — `data` is `{ "id" }`. */
    data class AlbumDeleted(val albumId: String) : PersonalEvent

    /**
     * Synthetic reconnect marker. Not a backend `event:` type — [PersonalEventParser] never
     * produces it.
     */
    data object Reconnected : PersonalEvent
}
