/*
 * Draws one square cover-picker cell for the photo at a given index. The cell is test-tagged with
 * the prefix plus the photo id, and a click sends that id to onPick.
 */
package com.torterex.android.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.torterex.android.domain.model.Photo
import com.torterex.android.ui.common.GaloAsyncImage

private class CoverPickerItem(
  private val items: List<Photo>,
  private val onPick: (photoId: String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, idx: Int) {
    // idx must be a valid index into items, or the lookup throws.
    val photo = items[idx]
    // The URL falls back from thumbUrl to mediumUrl to previewUrl, taking the first non-null one.
    // The click object is remembered with onPick and photo as keys, so it is reused across
    // recompositions until either changes.
    GaloAsyncImage(
      url = photo.thumbUrl ?: photo.mediumUrl ?: photo.previewUrl,
      contentDescription = photo.originalFilename,
      modifier = Modifier
        .aspectRatio(1f)
        .testTag(TAG_COVER_OPTION_PREFIX + photo.id)
        .clickable(onClick = remember(onPick, photo) { CoverOptionClick(onPick, photo) }),
    )
  }
}
