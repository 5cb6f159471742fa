/*
 * Converts server DTOs, Room entities and domain models for albums and photos. Photo tags and exif
 * are stored in the entity as JSON strings via galoJson: they are encoded on the DTO-to-entity
 * path and decoded on the entity-to-domain path. The DTO-to-domain path skips that round trip and
 * maps them directly. Every URL that reaches a domain model passes through
 * ObjectUrlResolver.resolve, while entities keep URLs as received. Encode and decode failures are
 * caught and replaced with empty JSON or empty collections, so a corrupt blob loses tags or exif
 * instead of failing the whole mapping.
 */
package com.torterex.android.data.mapper

import com.torterex.android.data.db.entity.AlbumEntity
import com.torterex.android.data.db.entity.PhotoEntity
import com.torterex.android.data.network.galoJson
import com.torterex.android.data.network.ObjectUrlResolver
import com.torterex.android.data.network.dto.AlbumDto
import com.torterex.android.data.network.dto.PhotoDto
import com.torterex.android.data.network.dto.TagDto
import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.MediaKind
import com.torterex.android.domain.model.Photo
import com.torterex.android.domain.model.Tag
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Mapping functions between network DTOs, database entities and domain models. */

fun AlbumDto.toEntity() = AlbumEntity(
    id = id,
    title = title,
    description = description,
    ownerId = ownerId,
    coverPhotoId = coverPhotoId,
    coverThumbUrl = coverThumbUrl,
    coverMediumUrl = coverMediumUrl,
    photosCount = photosCount,
    membersCount = membersCount,
    updatedAt = updatedAt,
    createdAt = createdAt,
)

fun PhotoDto.toEntity() = PhotoEntity(
    id = id,
    albumId = albumId,
    originalFilename = originalFilename,
    kind = kind,
    mimeType = mimeType,
    width = width,
    height = height,
    durationMs = durationMs,
    size = size,
    takenAt = takenAt,
    caption = caption,
    latitude = latitude,
    longitude = longitude,
    isPanorama = tags.any { MediaKind.isPanoTag(it.name) },
    thumbUrl = thumbUrl,
    mediumUrl = mediumUrl,
    previewUrl = previewUrl,
    playbackUrl = playbackUrl,
    originalUrl = originalUrl,
    downloadUrl = downloadUrl,
    createdAt = createdAt,
    tagsJson = encodeTags(tags),
    exifJson = encodeExif(exif),
    uploaderName = uploader?.name,
    uploaderAvatarUrl = uploader?.avatarUrl,
)

// Stored object URLs are passed through the resolver when mapping to domain models.
fun AlbumEntity.toDomain(resolver: ObjectUrlResolver) = Album(
    id = id,
    title = title,
    description = description,
    ownerId = ownerId,
    coverPhotoId = coverPhotoId,
    coverThumbUrl = resolver.resolve(coverThumbUrl),
    coverMediumUrl = resolver.resolve(coverMediumUrl),
    photosCount = photosCount,
    membersCount = membersCount,
    updatedAt = updatedAt,
)

/**
 * kind is stored as a raw string and turned into a MediaKind here. uploaderAvatarUrl is resolved
 * like the other URLs, while uploaderName is copied unchanged.
 */
fun PhotoEntity.toDomain(resolver: ObjectUrlResolver) = Photo(
    id = id,
    albumId = albumId,
    originalFilename = originalFilename,
    kind = MediaKind.from(kind),
    mimeType = mimeType,
    width = width,
    height = height,
    durationMs = durationMs,
    size = size,
    takenAt = takenAt,
    caption = caption,
    latitude = latitude,
    longitude = longitude,
    isPanorama = isPanorama,
    thumbUrl = resolver.resolve(thumbUrl),
    mediumUrl = resolver.resolve(mediumUrl),
    previewUrl = resolver.resolve(previewUrl),
    playbackUrl = resolver.resolve(playbackUrl),
    originalUrl = resolver.resolve(originalUrl),
    downloadUrl = resolver.resolve(downloadUrl),
    createdAt = createdAt,
    tags = decodeTags(tagsJson),
    exif = decodeExif(exifJson),
    uploaderName = uploaderName,
    uploaderAvatarUrl = resolver.resolve(uploaderAvatarUrl),
)

fun PhotoDto.toDomain(resolver: ObjectUrlResolver) = Photo(
    id = id,
    albumId = albumId,
    originalFilename = originalFilename,
    kind = MediaKind.from(kind),
    mimeType = mimeType,
    width = width,
    height = height,
    durationMs = durationMs,
    size = size,
    takenAt = takenAt,
    caption = caption,
    latitude = latitude,
    longitude = longitude,
    isPanorama = tags.any { MediaKind.isPanoTag(it.name) },
    thumbUrl = resolver.resolve(thumbUrl),
    mediumUrl = resolver.resolve(mediumUrl),
    previewUrl = resolver.resolve(previewUrl),
    playbackUrl = resolver.resolve(playbackUrl),
    originalUrl = resolver.resolve(originalUrl),
    downloadUrl = resolver.resolve(downloadUrl),
    createdAt = createdAt,
    tags = tags.map { Tag(it.id, it.name) },
    exif = exif.mapValues { it.value.asExifString() },
    uploaderName = uploader?.name,
    uploaderAvatarUrl = resolver.resolve(uploader?.avatarUrl),
)

// --- tags / exif persisted as JSON blobs in the photo entity -------------------------------

private fun encodeTags(tags: List<TagDto>): String =
    runCatching { galoJson.encodeToString(ListSerializer(TagDto.serializer()), tags) }.getOrDefault("[]")

/**
 * Empty or malformed json gives an empty list instead of throwing. Only each tag's id and name are
 * carried into Tag.
 */
private fun decodeTags(json: String): List<Tag> =
    runCatching {
        galoJson.decodeFromString(ListSerializer(TagDto.serializer()), json)
            .map { Tag(it.id, it.name) }
    }.getOrDefault(emptyList())

private fun encodeExif(exif: Map<String, JsonElement>): String =
    runCatching {
        // Store exif as simple "key" to display string pairs (values are heterogeneous → stringify).
        val flat = exif.mapValues { it.value.asExifString() }
        // Serializes the already flattened Map<String, String>. If this fails, "{}" is stored,
        // which decodeExif reads back as an empty map.
        galoJson.encodeToString(flat)
    }.getOrDefault("{}")

/**
 * Returns an empty map when json is not an object whose values are all strings.
 */
private fun decodeExif(json: String): Map<String, String> =
    runCatching { galoJson.decodeFromString<Map<String, String>>(json) }.getOrDefault(emptyMap())

/**
 * A primitive yields its raw content without quotes: the JSON string "Canon" becomes Canon, the
 * number 2.8 becomes 2.8, and a JSON null becomes the text null. Arrays and objects keep their
 * JSON text, so [1,2] stays [1,2].
 */
private fun JsonElement.asExifString(): String =
    if (this is JsonPrimitive) content else toString()
