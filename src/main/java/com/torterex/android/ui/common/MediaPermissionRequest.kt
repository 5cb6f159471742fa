package com.torterex.android.ui.common

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.torterex.android.domain.media.MediaPermissions

/** Requests the media permissions required on the running SDK level once. */
@Composable
fun RequestMediaAccess(onResult: (Boolean) -> Unit) {
    // If no permissions are required, the result is empty and is reported as false.
    val permissions = MediaPermissions.required(Build.VERSION.SDK_INT).toTypedArray()
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            // Reports true only when every requested permission was granted.
            onResult(result.isNotEmpty() && result.values.all { it })
        }
    // The Unit key launches once when this enters composition, not on recomposition. Leaving and
    // re-entering composition asks again.
    LaunchedEffect(Unit) { launcher.launch(permissions) }
}
