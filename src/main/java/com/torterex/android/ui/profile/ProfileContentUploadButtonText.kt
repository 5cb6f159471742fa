package com.torterex.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the avatar upload button; depends on whether an avatar is already set.
@Composable
internal fun RowScope.ProfileContentUploadButtonText(state: ProfileViewModel.UiState) {
    // Only a null avatarUrl counts as no avatar, so an empty URL still shows the replace label.
    Text(if (state.avatarUrl != null) "Заменить фото" else "Загрузить фото")
}
