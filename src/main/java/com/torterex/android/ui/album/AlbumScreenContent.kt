/*
 * Lays out the album screen as an end-drawer scaffold. The drawer and dialog flags are
 * MutableState objects owned by the caller, and this code only sets them. The body receives the UI
 * state, the viewer callback and the view model as they are.
 */
package com.torterex.android.ui.album

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.torterex.android.domain.attributes.AlbumAttributes
import com.torterex.android.ui.panel.AlbumAttributesPanel
import com.torterex.android.ui.panel.EndDrawerScaffold

/**
 * The attributes panel sits in the end drawer; its cover, rename and delete actions raise the
 * screen's dialog flags, members, settings and share links open the settings screen.
 */
@Composable
fun AlbumScreenContent(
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
  // Each open value the scaffold reports through onOpenChange is written back into panelOpen, so
  // the caller's flag and the drawer stay in step. The caller's padding applies to the whole
  // scaffold, drawer included.
  EndDrawerScaffold(
    open = panelOpen.value,
    onOpenChange = { panelOpen.value = it },
    modifier = Modifier.padding(padding),
    drawerContent = { AlbumAttributesPanel(attributes,
        onPickCover = { coverPickOpen.value = true }, onResetCover = viewModel::resetCover,
        onOpenMembers = onOpenSettings, onOpenSettings = onOpenSettings, onOpenShare = onOpenSettings,
        onRename = { renameOpen.value = true }, onDelete = { deleteOpen.value = true }) },
  ) {
    AlbumScreenBody(state, onOpenViewer, viewModel)
  }
}
