/*
 * Renders an arrow icon button that calls the supplied onBack callback when tapped.
 */
package com.torterex.android.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the profile top bar.
@Composable
internal fun ProfileContentBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The auto-mirrored icon flips direction in right-to-left layouts, and the null
        // contentDescription gives screen readers no label.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
