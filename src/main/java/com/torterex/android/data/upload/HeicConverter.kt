package com.torterex.android.data.upload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Converts HEIC/HEIF photos to JPEG, carrying over selected EXIF attributes.
 *
 * Decoding uses the platform ImageDecoder (API 28+).
 */
object HeicConverter {

    private val HEIC_MIME = setOf(
        "image/heic", "image/heif", "image/heic-sequence", "image/heif-sequence",
    )

    /** True for HEIC/HEIF photos (also accepts bare ".heic"/".heif" filenames). */
    fun needsConversion(filename: String?, mimeType: String?): Boolean {
        // A matching MIME type wins; the extension is checked only when the type is null or not
        // HEIC/HEIF.
        if (mimeType?.lowercase() in HEIC_MIME) return true
        // A name without a dot yields an empty extension, so "IMG_1.HEIC" matches but "heic" alone
        // does not.
        val ext = filename?.substringAfterLast('.', "")?.lowercase()
        return ext == "heic" || ext == "heif"
    }

    /** Replaces the extension with ".jpg", using "photo" when the base name is blank. */
    fun jpegName(filename: String): String =
        "${filename.substringBeforeLast('.', filename).ifBlank { "photo" }}.jpg"

    data class Converted(val file: File, val filename: String, val mimeType: String)

    /** Decode [source] and write a high-quality JPEG into the app cache, carrying over EXIF. */
    suspend fun convert(context: Context, source: Uri, filename: String): Converted =
        withContext(Dispatchers.IO) {
            val bitmap = decode(context, source)
            /**
             * A random name keeps concurrent conversions from overwriting each other's output.
             */
            val out = File(context.cacheDir, "heic_${UUID.randomUUID()}.jpg")
            try {
                out.outputStream().use { stream ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                        throw IOException("JPEG encode failed")
                    }
                }
                // The EXIF copy must follow the closed stream, since it reopens and rewrites the
                // finished file.
                copyExif(context, source, out)
            } finally {
                // Recycle runs even when encoding or the EXIF copy throws.
                bitmap.recycle()
            }
            Converted(
                file = out,
                filename = jpegName(filename),
                mimeType = "image/jpeg",
            )
        }

    private fun decode(context: Context, source: Uri): Bitmap {
        val imageSource = ImageDecoder.createSource(context.contentResolver, source)
        return ImageDecoder.decodeBitmap(imageSource) { decoder, _, _ ->
            // Decode into a software bitmap.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }

    // ---- EXIF ---------------------------------------------------------------

    private val COPY_TAGS = listOf(
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
        ExifInterface.TAG_SUBSEC_TIME,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_FLASH,
    )

    private fun copyExif(context: Context, source: Uri, target: File) {
        // An unreadable source skips metadata silently, leaving a valid JPEG without EXIF.
        val input = context.contentResolver.openInputStream(source) ?: return
        val src = input.use { ExifInterface(it) }
        val dst = ExifInterface(target.absolutePath)
        for (tag in COPY_TAGS) {
            // Tags missing from the source are left unset on the target.
            src.getAttribute(tag)?.let { dst.setAttribute(tag, it) }
        }
        // Location is copied through the dedicated lat/long setter.
        src.latLong?.let { dst.setLatLong(it[0], it[1]) }
        // Write failures throw out of convert, after the JPEG file has been created.
        dst.saveAttributes()
    }
}
