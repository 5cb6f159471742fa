package com.torterex.android.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Llama a [onLeave] cuando [accessLost] pasa a ser verdadero.
 */
@Composable
fun LeaveOnAccessLost(accessLost: Boolean, onLeave: () -> Unit) {
    // Keyed on accessLost, so onLeave runs once per change to true, not on every recomposition.
    LaunchedEffect(accessLost) {
        if (accessLost) onLeave()
    }
}
