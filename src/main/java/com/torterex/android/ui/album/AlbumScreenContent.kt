package com.torterex.android.ui.album

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.torterex.android.domain.attributes.AlbumAttributes
import com.torterex.android.ui.panel.EndDrawerScaffold

/**
 * The top bar content sits in the end panel; the cover, rename and delete flags pass straight
 * through to it.
 */
@Composable
private fun AlbumScreenContent(
  panelOpen: MutableState<Boolean>,
  attributes: AlbumAttributes,
  viewModel: AlbumViewModel,
  onOpenSettings: () -> Unit,
  coverPickOpen: MutableState<Boolean>,
  renameOpen: MutableState<Boolean>,
  deleteOpen: MutableState<Boolean>,
  state: State<AlbumViewModel.UiState>,
  onOpenViewer: (Int) -> Unit,
  padding: PaddingValues,
) {
  // Drawer open state lives in panelOpen; changes reported by the drawer are written back, so
  // other holders of that state see them.
  EndDrawerScaffold(
    open = panelOpen.value,
    onOpenChange = { panelOpen.value = it },
    modifier = Modifier.padding(padding),
    panelContent = { AlbumScreenTopBarContent(attributes, viewModel, onOpenSettings,
        coverPickOpen, renameOpen, deleteOpen) },
  ) {
    AlbumScreenBodyContent(state, onOpenViewer, viewModel)
  }
}
