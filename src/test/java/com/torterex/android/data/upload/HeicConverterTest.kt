/*
 * Checks HeicConverter's two rules. needsConversion accepts a HEIC or HEIF MIME type in any letter
 * case. Otherwise, as with application/octet-stream, a .heic or .heif extension in any case
 * decides. jpegName replaces only the text after the last dot with jpg.
 */
package com.torterex.android.data.upload

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules by which UploadWorker converts HEIC/HEIF to JPEG before an upload. */
class HeicConverterTest {
    @Test
    fun needsConversionByTypeOrElseByExtension() {
        assertTrue(HeicConverter.needsConversion("IMG_1.jpg", "image/HEIC"))
        assertTrue(HeicConverter.needsConversion("IMG_2.HEIF", null))
        assertTrue(HeicConverter.needsConversion("IMG_3.heic", "application/octet-stream"))
        // A bare "heic" has no dot and so no extension; a null name and type never need
        // conversion.
        assertFalse(HeicConverter.needsConversion("heic", null))
        assertFalse(HeicConverter.needsConversion("IMG_4.jpg", "image/jpeg"))
        assertFalse(HeicConverter.needsConversion(null, null))
    }

    @Test
    fun jpegNameReplacesOnlyTheLastExtension() {
        assertEquals("IMG_1.jpg", HeicConverter.jpegName("IMG_1.HEIC"))
        assertEquals("trip.day1.jpg", HeicConverter.jpegName("trip.day1.heif"))
        // With no dot, .jpg is appended to the whole name.
        assertEquals("heic.jpg", HeicConverter.jpegName("heic"))
        // A name that is only an extension gets the base name photo.
        assertEquals("photo.jpg", HeicConverter.jpegName(".heic"))
    }
}
