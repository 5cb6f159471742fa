package com.torterex.android.data.sync

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Per-file sync provenance, stored in the EXIF `UserComment` of a file as a
 * `galo|album=…|photo=…|hash=…|device=…|mode=…|asset=…` comment.
 *
 * Reads go through [ExifInterface]; files that were never stamped here simply
 * carry no provenance, which is not an error.
 */
object ProvenanceStamp {
    private const val MARK = "galo"

    /** Encode [p] and stamp it into [file]'s EXIF `UserComment`. */
    fun write(file: File, p: Provenance): Boolean = runCatching {
        val exif = ExifInterface(file)
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, encode(p))
        // Rewrites the file in place; any failure on the way returns false instead of throwing.
        exif.saveAttributes()
        true
    }.getOrDefault(false)

    /**
     * Reads provenance back from [file]/[uri]'s EXIF `UserComment`, or null if
     * it was never stamped by this app (or the file has no EXIF comment).
     * Never throws — unreadable files are simply unknown.
     */
    fun read(file: File): Provenance? = runCatching {
        decode(ExifInterface(file).getAttribute(ExifInterface.TAG_USER_COMMENT))
    }.getOrNull()

    fun read(context: Context, uri: Uri): Provenance? = runCatching {
        // A provider that returns no stream yields null, the same as an unstamped file.
        context.contentResolver.openInputStream(uri)?.use { input ->
            decode(ExifInterface(input).getAttribute(ExifInterface.TAG_USER_COMMENT))
        }
    }.getOrNull()

    /**
     * Null fields are written as empty values, and decode turns blanks back into null, so null
     * survives a round trip. Values must not contain '|', since decode splits on it.
     */
    fun encode(p: Provenance): String = buildString {
        append(MARK)
        append("|album=").append(p.serverAlbumId.orEmpty())
        append("|photo=").append(p.serverPhotoId.orEmpty())
        append("|hash=").append(p.originalHash.orEmpty())
        append("|device=").append(p.deviceAlbumId.orEmpty())
        append("|mode=").append(p.mode.orEmpty())
        append("|asset=").append(p.assetKey.orEmpty())
    }

    fun decode(raw: String?): Provenance? {
        if (raw.isNullOrBlank()) return null
        val parts = raw.split('|')
        // Exact leading-mark match, so unrelated EXIF comments don't
        // decode into provenance.
        if (parts.firstOrNull() != MARK) return null
        val map = parts.drop(1).mapNotNull { token ->
            val sep = token.indexOf('=')
            // Splits at the first '=' only, so a value may itself contain '='. Tokens with no '='
            // or an empty key are dropped.
            if (sep <= 0) null else token.substring(0, sep) to token.substring(sep + 1)
        }.toMap()
        fun field(key: String) = map[key]?.takeIf { it.isNotBlank() }
        return Provenance(
            serverAlbumId = field("album"),
            serverPhotoId = field("photo"),
            originalHash = field("hash"),
            deviceAlbumId = field("device"),
            mode = field("mode"),
            assetKey = field("asset"),
        )
    }

    /**
     * Copies the source's `DateTimeOriginal` onto [target] as both
     * `DateTimeOriginal` and `DateTime`. Failures are ignored.
     */
    fun copyDateTaken(source: ExifInterface?, target: File) {
        if (source == null) return
        // If the source has no DateTimeOriginal, the target is left untouched.
        val dateTaken = source.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: return
        runCatching {
            val exif = ExifInterface(target)
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTaken)
            exif.setAttribute(ExifInterface.TAG_DATETIME, dateTaken)
            exif.saveAttributes()
        }
    }

    /** Formats an epoch-millis date-taken into the EXIF `DateTimeOriginal` format. */
    fun formatDate(millis: Long): String =
        SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(millis))
}
