/*
 * Index-based span function that looks up the photo at idx and passes it, with the span scope, to
 * the per-photo span function.
 */
package com.torterex.android.ui.album

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.torterex.android.domain.model.Photo

private class CoverPickerItemSpan(
  private val span: (LazyGridItemSpanScope, Photo) -> GridItemSpan,
  private val items: List<Photo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan {
    return span(scope, items[idx])
  }
}
