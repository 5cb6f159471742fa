/*
 * Index-based key function: it resolves idx to its photo, then applies the per-photo key.
 */
package com.torterex.android.ui.album

import com.torterex.android.domain.model.Photo

private class CoverPickerItemKey(
  private val key: (Photo) -> Any,
  private val items: List<Photo>,
) : (Int) -> Any {
  override fun invoke(idx: Int): Any = key(items[idx])
}
