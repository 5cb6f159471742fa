package com.torterex.android.data.network

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Streams the account's personal events (`api/sse/me`) as a cold [Flow], reconnecting like
 * [AlbumSseClient]: capped exponential backoff (1 s → 30 s) and a [PersonalEvent.Reconnected]
 * marker after each drop, until collection stops or no request can be built.
 */
class PersonalSseClient(
    private val api: GaloApi,
    private val client: OkHttpClient,
) {
    fun events(): Flow<PersonalEvent> = channelFlow {
        val factory = EventSources.createFactory(client)
        var backoff = INITIAL_BACKOFF_MS
        while (true) {
            val request = runCatching { api.sseMeRequest() }.getOrNull() ?: break
            val closed = CompletableDeferred<Unit>()
            val source = factory.newEventSource(request, object : EventSourceListener() {
                override fun onOpen(eventSource: EventSource, response: Response) {
                    backoff = INITIAL_BACKOFF_MS
                }

                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    if (!type.isNullOrBlank()) PersonalEventParser.parse(type, data)?.let { trySend(it) }
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    closed.complete(Unit)
                }

                override fun onClosed(eventSource: EventSource) {
                    closed.complete(Unit)
                }
            })
            closed.await()
            source.cancel()
            if (isClosedForSend) break
            trySend(PersonalEvent.Reconnected) // albums may have changed while disconnected
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    private companion object {
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
    }
}
