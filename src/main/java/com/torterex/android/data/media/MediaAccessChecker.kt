/*
 * Reports media read access by asking MediaPermissions which permissions the running SDK level
 * requires and checking each one against the app context.
 */
package com.torterex.android.data.media

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.torterex.android.domain.media.MediaPermissions

class MediaAccessChecker(private val context: Context) : MediaAccess {
    override fun hasAccess(): Boolean {
        val required = MediaPermissions.required(Build.VERSION.SDK_INT)
        // An empty list yields false, even though all() alone would return true.
        return required.isNotEmpty() && required.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
}
