package com.torterex.android.data.network

import kotlinx.coroutines.flow.Flow
import okhttp3.OkHttpClient

/**
 * Streams the account's personal events (`api/sse/me`) as a cold [Flow], reconnecting like
 * [AlbumSseClient]: capped exponential backoff (1 s → 30 s) and a [PersonalEvent.Reconnected]
 * marker each time it opens again after a drop, until collection stops or no request can be built.
 */
class PersonalSseClient(
    private val api: GaloApi,
    private val client: OkHttpClient,
) {
    fun events(): Flow<PersonalEvent> =
        sseEvents(client, { api.sseMeRequest() }, PersonalEventParser::parse, PersonalEvent.Reconnected)
}
