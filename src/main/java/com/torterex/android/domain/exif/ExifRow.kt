package com.torterex.android.domain.exif

/** Una fila EXIF: clave, etiqueta legible y valor. */
data class ExifRow(val key: String, val label: String, val value: String)
