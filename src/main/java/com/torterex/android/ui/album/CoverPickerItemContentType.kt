/*
 * Turns a per-photo content-type function into an index-based one by looking up items[idx].
 */
package com.torterex.android.ui.album

import com.torterex.android.domain.model.Photo

private class CoverPickerItemContentType(
  private val contentType: (Photo) -> Any?,
  private val items: List<Photo>,
) : (Int) -> Any? {
  override fun invoke(idx: Int): Any? {
    return contentType(items[idx])
  }
}
