/*
 * Builds the album screen as a scaffold with a drawer at the end side: the drawer shows the
 * album's attributes and actions, and the main area shows the album grid. Caller-owned
 * MutableState values flow through unchanged, so the caller and the drawer content share the same
 * open flags.
 */
package com.torterex.android.ui.devicealbum

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.torterex.android.domain.attributes.AlbumAttributes
import com.torterex.android.ui.panel.EndDrawerScaffold
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: each argument goes to the scaffold, the drawer or the grid, and the
 * outer padding becomes the scaffold's modifier.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeviceAlbumContentPanel(
    padding: PaddingValues,
    panelOpen: MutableState<Boolean>,
    attributes: AlbumAttributes,
    onResetCover: () -> Unit,
    onOpenServerSettings: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    coverPickOpen: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    state: DeviceAlbumViewModel.UiState,
    onOpen: (Int) -> Unit
) {
    // onOpenChange writes each requested value into panelOpen, so the scaffold reads the caller's
    // flag again on the next recomposition.
    EndDrawerScaffold(
        open = panelOpen.value,
        onOpenChange = { panelOpen.value = it },
        modifier = Modifier.padding(padding),
        drawerContent = {
            DeviceAlbumDrawerContent(
                attributes = attributes,
                onResetCover = onResetCover,
                onOpenServerSettings = onOpenServerSettings,
                scope = scope,
                drawerState = drawerState,
                coverPickOpen = coverPickOpen,
                renameOpen = renameOpen,
                deleteOpen = deleteOpen,
            )
        },
        content = {
            DeviceAlbumGrid(
                state = state,
                onOpen = onOpen,
            )
        },
    )
}
