package com.torterex.android.ui.album

import com.torterex.android.domain.model.Photo

// Default per-item lambda: yields null for every photo.
private object CoverPickerItemNullContentType : (Photo) -> Any? {
  /**
   * Returns the same value for every photo, so none is told apart.
   */
  override fun invoke(item: Photo): Any? = null
}
