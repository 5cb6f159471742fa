package com.torterex.android.ui.devicealbum

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
internal fun SetupSyncLifecycle(
    vm: DeviceAlbumViewModel
) {
    // Keyed on vm, so a different view model restarts the effect.
    LifecycleResumeEffect(vm) {
        // Nothing to release when the screen pauses or leaves composition.
        onPauseOrDispose { }
    }
}
