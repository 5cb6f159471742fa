package com.torterex.android.data.repo

import com.torterex.android.data.network.PersonalEvent
import kotlinx.coroutines.flow.Flow

/**
 * Applies each personal event from [events] to [albums].
 */
class AlbumLiveSync(
    private val albums: AlbumRepository,
    private val events: Flow<PersonalEvent>,
) : LiveAlbumSource {
    /**
     * Suspends until events ends; events apply in order, and any throw stops collection.
     */
    override suspend fun run(): Unit = events.collect(albums::apply)
}
