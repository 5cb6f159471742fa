package com.torterex.android.data.network

import com.torterex.android.data.network.dto.AlbumDto
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decodes the personal SSE stream's named events into [PersonalEvent], lenient about the payload.
 *
 * An unknown `event:` type is not an error, and a malformed payload or a missing/blank `id`
 * simply yields no event rather than throwing.
 */
object PersonalEventParser {

    /**
     * Returns null for unknown types, bad JSON or a blank id, and never throws.
     */
    fun parse(type: String, data: String): PersonalEvent? = when (type) {
        "album.created", "album.updated" ->
            runCatching { galoJson.decodeFromString(AlbumDto.serializer(), data) }
                .getOrNull()
                ?.takeIf { it.id.isNotBlank() }
                ?.let { PersonalEvent.AlbumUpserted(it) }

        "album.deleted" ->
            stringField(data, "id")
                ?.takeIf { it.isNotBlank() }
                ?.let { PersonalEvent.AlbumDeleted(it) }

        else -> null // ignore unknown event types
    }

    /**
     * Null when data isn't a JSON object or the field is missing. A numeric value comes back as
     * text, so {"id":5} gives "5".
     */
    private fun stringField(data: String, name: String): String? = runCatching {
        galoJson.parseToJsonElement(data).jsonObject[name]?.jsonPrimitive?.content
    }.getOrNull()
}
