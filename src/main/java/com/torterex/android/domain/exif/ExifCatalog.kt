package com.torterex.android.domain.exif

/** Every EXIF key the photo sheet can show, in the order it shows them. */
val EXIF_CATALOG: List<String> = listOf(
    "make", "model", "lens_model", "f_number", "exposure_time", "iso", "focal_length",
    "exposure_bias", "exposure_program", "flash", "white_balance", "date_time_original",
    "software", "orientation", "gps_latitude", "gps_longitude",
)

/** The keys shown until the user picks their own set. */
val EXIF_BASE: List<String> = listOf("make", "model", "f_number", "exposure_time", "iso", "focal_length")

/**
 * One row per [EXIF_CATALOG] key the photo's [exif] holds with a non-blank value, in catalog order,
 * labelled with the user's label for that key or else the key itself.
 */
fun buildExifRows(exif: Map<String, String>, labels: Map<String, String>): List<ExifRow> =
    EXIF_CATALOG.mapNotNull { key ->
        val value = exif[key]?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        ExifRow(key, labels[key]?.takeIf { it.isNotBlank() } ?: key, value)
    }
