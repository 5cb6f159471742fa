package com.torterex.android.domain.media

import android.os.Build

/**
 * Permisos de lectura del dispositivo según la versión del sistema.
 * - Android 13+ (API 33): permisos granulares READ_MEDIA_IMAGES / READ_MEDIA_VIDEO.
 * - Android 12 (API 32) y menor: READ_EXTERNAL_STORAGE.
 */
object MediaPermissions {
    /** Permisos necesarios para [sdkInt]. */
    fun required(sdkInt: Int): List<String> =
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            // Both are requested because from API 33 images and videos are granted separately.
            listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        } else {
            // Below API 33 this single permission covers images and videos together.
            listOf(READ_EXTERNAL_STORAGE)
        }

    const val READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES"
    const val READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO"
    const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
}
