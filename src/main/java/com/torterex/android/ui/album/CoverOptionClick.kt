/*
 * Click handler that passes the bound photo's id to onPick.
 */
package com.torterex.android.ui.album

import com.torterex.android.domain.model.Photo

class CoverOptionClick(
  private val onPick: (String) -> Unit,
  private val photo: Photo,
) : () -> Unit {
  override fun invoke() {
    onPick(photo.id)
  }
}
