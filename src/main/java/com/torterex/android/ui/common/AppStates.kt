/*
 * Shared composables for screen states: a strip shown while the server is unreachable, a full-size
 * spinner and a full-size message. The two state boxes use fillMaxSize, so they take all the space
 * their parent leaves and center their content in it.
 */
package com.torterex.android.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * UI tests use this tag to check that the strip is present only while offline.
 */
const val TAG_OFFLINE_BANNER = "offline_banner"

/** The server-unreachable strip shown above a screen's content; nothing while [offline] is false. */
@Composable
fun OfflineBanner(offline: Boolean) {
    // When offline is false nothing is composed, so the strip takes no height and the content
    // below it does not move down.
    if (offline) Surface(
        modifier = Modifier.fillMaxWidth().testTag(TAG_OFFLINE_BANNER),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            "Нет связи с сервером",
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/** A centered spinner filling the space left. */
@Composable
fun AppLoadingState() {
    // It fills the space and centers the spinner, so it can stand in for a screen's whole body
    // while it loads.
    Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
}

/** A centered message filling the space left. */
@Composable
fun AppEmptyState(text: String) {
    Box(Modifier.fillMaxSize(), Alignment.Center) { Text(text) }
}
