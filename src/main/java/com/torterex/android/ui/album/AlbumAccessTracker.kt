/*
 * Keeps a one-way latch over a stream of album values: once a present album is followed by an
 * absent one, the flag stays true for the tracker's lifetime.
 */
package com.torterex.android.ui.album

import com.torterex.android.domain.model.Album
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Detects loss of access to an album that flipped to `null` after having loaded
 * once. A `null` before any album was seen is ignored; a `null` after a non-null
 * album sets [accessLost] to `true`.
 */
class AlbumAccessTracker {

    private var seen = false
    private val lost = MutableStateFlow(false)
    val accessLost: StateFlow<Boolean> = lost.asStateFlow()

    fun onAlbum(album: Album?) {
        if (album != null) seen = true else if (seen) lost.value = true
    }
}
