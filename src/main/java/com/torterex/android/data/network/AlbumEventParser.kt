package com.torterex.android.data.network

import com.torterex.android.data.network.dto.PhotoDto
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Maps one SSE frame — its `event:` type plus JSON `data` — to a domain [AlbumEvent]; null for
 * an unknown type or unparseable payload.
 */
internal object AlbumEventParser {
    fun parse(type: String, data: String): AlbumEvent? = when (type) {
        "photo.created", "photo.updated" ->
            runCatching { galoJson.decodeFromString(PhotoDto.serializer(), data) }
                .getOrNull()?.let { AlbumEvent.PhotoUpserted(it) }

        "photo.deleted" -> stringField(data, "id")?.let { AlbumEvent.PhotoDeleted(it) }

        "album.updated", "album.deleted" -> AlbumEvent.AlbumChanged

        "like.added", "like.removed", "comment.created" ->
            stringField(data, "photo_id")?.let { AlbumEvent.SocialChanged(it) }

        else -> null
    }

    private fun stringField(data: String, field: String): String? = runCatching {
        galoJson.parseToJsonElement(data).jsonObject[field]?.jsonPrimitive?.content
    }.getOrNull()
}
