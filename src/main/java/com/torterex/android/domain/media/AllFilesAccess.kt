package com.torterex.android.domain.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

/**
 * "Todos los archivos" (MANAGE_EXTERNAL_STORAGE). [isGranted] es true si ya está
 * concedido (o si el sistema es anterior a Android 11); si no, [settingsIntent] lleva
 * a los ajustes correspondientes.
 */
object AllFilesAccess {

    /**
     * The SDK check must come first: isExternalStorageManager() exists only from API 30, so older
     * devices get true without calling it.
     */
    fun isGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    /**
     * Intent para abrir la concesión de "Todos los archivos" de la app.
     * En Android 11+ lleva al paquete concreto; por debajo (<30) se deriva a los ajustes
     * generales de la app.
     */
    fun settingsIntent(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The package: URI opens this app's own toggle rather than the list of all apps.
            Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            )
        }
}
