package com.torterex.android.data.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.torterex.android.domain.model.MediaKind
import java.io.File
import kotlin.math.roundToInt

/**
 * Generates downscaled JPEG previews in the app's cache directory.
 */
object PreviewGenerator {

    /** Preview long side cap. */
    const val MAX_LONG_SIDE = 1600

    const val JPEG_QUALITY = 80

    /**
     * Target dimensions preserving aspect ratio, capped at [MAX_LONG_SIDE].
     * Unknown source dimensions (0) map to (0, 0) = keep native.
     */
    fun scaledSize(width: Int, height: Int): Pair<Int, Int> {
        // Zero or negative sizes mean unknown, and (0, 0) tells generate to keep the bitmap as
        // decoded.
        if (width <= 0 || height <= 0) return 0 to 0
        val longSide = maxOf(width, height)
        if (longSide <= MAX_LONG_SIDE) return width to height
        // 4000x3000 gives scale 0.4 and 1600x1200. A 10000x3 image would round its short side to
        // 0, so maxOf keeps it at 1.
        val scale = MAX_LONG_SIDE.toDouble() / longSide
        return maxOf(1, (width * scale).roundToInt()) to maxOf(1, (height * scale).roundToInt())
    }

    fun previewFile(context: Context, assetKey: String): File {
        val dir = File(context.cacheDir, "previews").apply { mkdirs() }
        // Slashes are replaced so each key maps to one file directly in previews, not to
        // subdirectories.
        return File(dir, assetKey.replace('/', '_') + ".jpg")
    }

    /**
     * Staging file unique per call: the name is suffixed with the current
     * nanoTime, so several attempts for the same asset don't share a path.
     */
    fun tempPreviewFile(context: Context, assetKey: String): File {
        val dir = File(context.cacheDir, "previews").apply { mkdirs() }
        return File(dir, assetKey.replace('/', '_') + "-" + System.nanoTime() + ".jpg")
    }

    /** Writes a downscaled JPEG of the item to [out]. False when it can't be decoded or written. */
    fun generate(context: Context, uri: Uri, kind: MediaKind, out: File): Boolean {
        val bitmap = runCatching {
            if (kind == MediaKind.VIDEO) videoFrame(context, uri) else decode(context, uri)
        }.getOrNull() ?: return false
        val (width, height) = scaledSize(bitmap.width, bitmap.height)
        val scaled = if (width > 0 && height > 0) {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        } else {
            bitmap
        }
        // createScaledBitmap can return the source when sizes match; recycling it then would also
        // free scaled.
        if (scaled !== bitmap) bitmap.recycle()
        val written = runCatching {
            encodeJpeg(scaled, out)
        }.getOrDefault(false)
        // Recycled whether or not the write succeeded.
        scaled.recycle()
        return written
    }

    /**
     * Overwrites out; an IO exception propagates to the caller, and generate turns it into false.
     */
    fun encodeJpeg(bitmap: Bitmap, out: File): Boolean = out.outputStream().use { os ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os)
    }

    private fun decode(context: Context, uri: Uri): Bitmap? =
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    private fun videoFrame(context: Context, uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            // The time is in microseconds, so 0 asks for a frame at the very start.
            retriever.getFrameAtTime(0L)
        } finally {
            // Release errors are swallowed so they neither replace the returned frame nor hide an
            // exception from above.
            runCatching { retriever.release() }
        }
    }
}
