/*
 * Part of the photo-server stand-in (see StubServer.kt): reads multipart/form-data bodies and works
 * out what an uploaded file is (kind, MIME type, size, dimensions, duration, EXIF) from its bytes,
 * through metadata-extractor.
 */
package com.torterex.stubs.server

import com.drew.imaging.FileType
import com.drew.imaging.FileTypeDetector
import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.Directory
import com.drew.metadata.Metadata
import com.drew.metadata.exif.ExifDirectoryBase
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.drew.metadata.exif.GpsDirectory
import com.drew.metadata.mov.QuickTimeDirectory
import com.drew.metadata.mp4.Mp4Directory
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.net.URLConnection
import java.security.MessageDigest
import java.time.Instant
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One part of a multipart body. */
class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

/** What an uploaded file turned out to be. */
class MediaInfo(
    val kind: String,
    val mime: String,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val takenAt: Instant?,
    val latitude: Double?,
    val longitude: Double?,
    val exif: JsonObject,
)

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Splits a multipart/form-data [body] by the boundary its [contentType] names. */
fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
        ?: fail(400, "invalid_request", "multipart/form-data body expected")
    val next = "\r\n--$boundary".toByteArray()
    val parts = ArrayList<Part>()
    var pos = indexOf(body, next.copyOfRange(2, next.size), 0)
    while (pos >= 0) {
        pos += next.size - 2
        if (pos + 1 >= body.size || (body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) break
        val headerStart = pos + 2
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart).takeIf { it >= 0 } ?: break
        val end = indexOf(body, next, headerEnd + 4).takeIf { it >= 0 } ?: break
        val headers = String(body, headerStart, headerEnd - headerStart, Charsets.UTF_8).split("\r\n")
        val disposition = headers.firstOrNull { it.startsWith("content-disposition:", ignoreCase = true) }.orEmpty()
        // Only quoted name= and filename= values are read here. The Content-Disposition grammar
        // also allows an unquoted token such as name=files, and that gives an empty name, so
        // upload's filter on "files" drops the part. The extended filename* parameter is not read
        // at all.
        fun param(key: String) = Regex(";\\s*$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val type = headers.firstOrNull { it.startsWith("content-type:", ignoreCase = true) }?.substringAfter(':')?.trim()
        parts += Part(param("name").orEmpty(), param("filename"), type, body.copyOfRange(headerEnd + 4, end))
        pos = end + 2
    }
    return parts
}

private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..haystack.size - needle.size) {
        for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

private val EXTENSION_TYPES = mapOf(
    "mp4" to "video/mp4", "m4v" to "video/x-m4v", "mov" to "video/quicktime", "3gp" to "video/3gpp",
    "webm" to "video/webm", "mkv" to "video/x-matroska", "heic" to "image/heic", "heif" to "image/heif",
    "webp" to "image/webp",
)

/**
 * The MIME type comes from the bytes first, then from the declared part type, then from the file
 * name; anything that is neither an image nor a video is refused.
 */
fun inspect(bytes: ByteArray, filename: String, declared: String?): MediaInfo {
    val sniffed = runCatching { FileTypeDetector.detectFileType(BufferedInputStream(ByteArrayInputStream(bytes))) }
        .getOrNull()?.takeIf { it != FileType.Unknown }?.mimeType
    val media = { t: String? -> t?.takeIf { it.startsWith("image/") || it.startsWith("video/") } }
    val mime = media(sniffed) ?: media(declared?.substringBefore(';')?.trim()?.lowercase())
        ?: media(EXTENSION_TYPES[filename.substringAfterLast('.', "").lowercase()])
        ?: media(URLConnection.guessContentTypeFromName(filename))
        ?: fail(400, "invalid_request", "unsupported file type: $filename")
    val meta = runCatching { ImageMetadataReader.readMetadata(ByteArrayInputStream(bytes), bytes.size.toLong()) }
        .getOrNull()
    val kind = if (mime.startsWith("video/")) "video" else "image"
    val ifd0 = meta?.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
    val sub = meta?.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
    val geo = meta?.getFirstDirectoryOfType(GpsDirectory::class.java)?.geoLocation?.takeIf { !it.isZero }
    val duration = meta?.directories?.firstOrNull { it is Mp4Directory || it is QuickTimeDirectory }
        ?.getRational(Mp4Directory.TAG_DURATION_SECONDS)?.let { (it.toDouble() * 1000).toLong() } ?: 0L
    return MediaInfo(
        kind = kind,
        mime = mime,
        width = dimension(meta, "Width"),
        height = dimension(meta, "Height"),
        durationMs = if (kind == "video") duration else 0L,
        takenAt = runCatching { sub?.getDateOriginal(TimeZone.getTimeZone("UTC"))?.toInstant() }.getOrNull(),
        latitude = geo?.latitude,
        longitude = geo?.longitude,
        exif = buildJsonObject {
            fun add(key: String, dir: Directory?, tag: Int) {
                dir?.takeIf { it.containsTag(tag) }?.getDescription(tag)?.trim()?.takeIf { it.isNotEmpty() }?.let { put(key, it) }
            }
            add("make", ifd0, ExifDirectoryBase.TAG_MAKE)
            add("model", ifd0, ExifDirectoryBase.TAG_MODEL)
            add("software", ifd0, ExifDirectoryBase.TAG_SOFTWARE)
            add("orientation", ifd0, ExifDirectoryBase.TAG_ORIENTATION)
            add("lens_model", sub, ExifDirectoryBase.TAG_LENS_MODEL)
            add("f_number", sub, ExifDirectoryBase.TAG_FNUMBER)
            add("exposure_time", sub, ExifDirectoryBase.TAG_EXPOSURE_TIME)
            add("iso", sub, ExifDirectoryBase.TAG_ISO_EQUIVALENT)
            add("focal_length", sub, ExifDirectoryBase.TAG_FOCAL_LENGTH)
            add("exposure_bias", sub, ExifDirectoryBase.TAG_EXPOSURE_BIAS)
            add("exposure_program", sub, ExifDirectoryBase.TAG_EXPOSURE_PROGRAM)
            add("flash", sub, ExifDirectoryBase.TAG_FLASH)
            add("white_balance", sub, ExifDirectoryBase.TAG_WHITE_BALANCE_MODE)
            add("date_time_original", sub, ExifDirectoryBase.TAG_DATETIME_ORIGINAL)
            geo?.let { put("gps_latitude", it.latitude); put("gps_longitude", it.longitude) }
        },
    )
}

/** "Width"/"Height" or "Image Width"/"Image Height" of the image or video track, not of EXIF or thumbnails. */
private fun dimension(meta: Metadata?, name: String): Int =
    (meta?.directories ?: emptyList()).asSequence()
        .filter { !it.name.startsWith("Exif") && !it.name.contains("Thumbnail") }
        .flatMap { dir -> dir.tags.asSequence().filter { it.tagName == name || it.tagName == "Image $name" }.map { dir.getInteger(it.tagType) } }
        .firstOrNull { it != null && it > 0 } ?: 0
