package com.torterex.android.data.network

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Streams one album’s live domain events as a cold [Flow], reconnecting with capped
 * exponential backoff (1 s → 30 s) until collection stops or no request can be built.
 */
class AlbumSseClient(
    private val api: GaloApi,
    private val client: OkHttpClient,
) {
    fun events(albumId: String): Flow<AlbumEvent> =
        sseEvents(client, { api.sseRequest(albumId) }, AlbumEventParser::parse, AlbumEvent.Reconnected)
}

/**
 * One SSE endpoint as a cold [Flow] of [parse]d events, reconnecting with capped exponential
 * backoff (1 s → 30 s) and sending [reconnected] each time it opens again after a drop, until
 * collection stops or no request can be built. Shared by [AlbumSseClient] and [PersonalSseClient].
 */
internal fun <T> sseEvents(
    client: OkHttpClient,
    newRequest: () -> Request,
    parse: (type: String, data: String) -> T?,
    reconnected: T,
): Flow<T> = channelFlow {
    val factory = EventSources.createFactory(client)
    var backoff = INITIAL_BACKOFF_MS
    var dropped = false
    while (true) {
        val request = runCatching { newRequest() }.getOrNull() ?: break
        val closed = CompletableDeferred<Unit>()
        val source = factory.newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                backoff = INITIAL_BACKOFF_MS
                if (dropped) trySend(reconnected) // events may have been missed while disconnected
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                if (!type.isNullOrBlank()) parse(type, data)?.let { trySend(it) }
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                closed.complete(Unit)
            }

            override fun onClosed(eventSource: EventSource) {
                closed.complete(Unit)
            }
        })
        // Cancelled while open (collection stopped), the source is closed too.
        try {
            closed.await()
        } finally {
            source.cancel()
        }
        if (isClosedForSend) break
        dropped = true
        delay(backoff)
        backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
    }
}

private const val INITIAL_BACKOFF_MS = 1_000L
private const val MAX_BACKOFF_MS = 30_000L
