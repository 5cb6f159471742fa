package com.torterex.android.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

/**
 * These test tags show which branch rendered: the remote image or the placeholder.
 */
const val TAG_USER_AVATAR_IMAGE = "user_avatar_image"
const val TAG_USER_AVATAR_PLACEHOLDER = "user_avatar_placeholder"

/**
 * Circular avatar.
 *
 * - When [url] is present it delegates to [GaloAsyncImage].
 * - When [url] is null/blank it renders a neutral circular placeholder
 *   with [Icons.Filled.Person] centered, using the surface-variant
 *   theme color.
 *
 * @param size The total size of the circular avatar.
 * @param contentDescription Description for screen readers.
 */
@Composable
fun UserAvatar(
    url: String?,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // This is the same blank test as GaloAsyncImage, so its plain-surface fallback is never
    // reached from here. This branch shows the icon instead.
    if (!url.isNullOrBlank()) {
        GaloAsyncImage(
            url = url,
            contentDescription = contentDescription,
            modifier =
                modifier
                    .size(size)
                    .clip(CircleShape)
                    .testTag(TAG_USER_AVATAR_IMAGE),
        )
    } else {
        // This uses the same size and circle clip as the image branch, so both states occupy
        // identical bounds.
        Box(
            modifier =
                modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .testTag(TAG_USER_AVATAR_PLACEHOLDER),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 60% of the avatar, so 40.dp gives 24.dp. The description moves to the
            // icon so screen readers still announce it.
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = contentDescription,
                modifier = Modifier.size(size * 0.6f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
