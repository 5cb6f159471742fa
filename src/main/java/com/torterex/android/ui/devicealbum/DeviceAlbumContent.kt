package com.torterex.android.ui.devicealbum

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.torterex.android.domain.attributes.AlbumAttributes
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.MediaKind
import com.torterex.android.ui.common.GaloAsyncImage
import com.torterex.android.ui.panel.AlbumAttributesPanel
import kotlinx.coroutines.CoroutineScope

const val TAG_DEVICE_ALBUM_GRID = "device_album_grid"
const val TAG_DEVICE_ALBUM_EMPTY = "device_album_empty"
/** Each cell's tag is this prefix plus the MediaStore id, e.g. "device_item_42". */
const val TAG_DEVICE_ITEM_PREFIX = "device_item_"
const val TAG_DEVICE_ITEM_ON_SERVER_PREFIX = "device_item_on_server_"
const val TAG_DEVICE_ITEM_ORPHAN_PREFIX = "device_item_orphan_"

/**
 * The end drawer of the phone album: the attributes panel over the local source. Cover, rename and
 * delete raise the screen's dialog flags; members, settings and share links are the linked server
 * album's and go through [onOpenServerSettings]. The drawer itself follows the caller's panel flag,
 * so [scope] and [drawerState] are not needed to close it.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun DeviceAlbumDrawerContent(
    attributes: AlbumAttributes,
    onResetCover: () -> Unit,
    onOpenServerSettings: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    coverPickOpen: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
) {
    AlbumAttributesPanel(
        attributes = attributes,
        onPickCover = { coverPickOpen.value = true },
        onResetCover = onResetCover,
        onOpenMembers = onOpenServerSettings,
        onOpenSettings = onOpenServerSettings,
        onOpenShare = onOpenServerSettings,
        onRename = { renameOpen.value = true },
        onDelete = { deleteOpen.value = true },
    )
}

/**
 * The album's items as a grid; a tap hands the item's index in [DeviceAlbumViewModel.UiState.items]
 * to [onOpen]. Items whose original is on the server (the phone keeps a preview) and orphans (a
 * preview whose server copy is gone) carry a mark.
 */
@Composable
internal fun DeviceAlbumGrid(
    state: DeviceAlbumViewModel.UiState,
    onOpen: (Int) -> Unit,
) {
    if (state.items.isEmpty()) {
        Box(Modifier.fillMaxSize().testTag(TAG_DEVICE_ALBUM_EMPTY), contentAlignment = Alignment.Center) {
            Text("В альбоме нет файлов")
        }
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().testTag(TAG_DEVICE_ALBUM_GRID),
        contentPadding = PaddingValues(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Keyed by MediaStore id, so a cell keeps its state when the list is re-read.
        items(
            count = state.items.size,
            key = itemKeyLookup({ media: DeviceMedia -> media.id }, state.items),
            contentType = itemContentTypeLookup(nullContentType, state.items),
        ) { index ->
            val media = state.items[index]
            DeviceMediaCell(
                media = media,
                onServer = media.id in state.transferredMediaIds,
                orphaned = media.id in state.orphanedMediaIds,
                onClick = { onOpen(index) },
            )
        }
    }
}

@Composable
private fun DeviceMediaCell(media: DeviceMedia, onServer: Boolean, orphaned: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .testTag(TAG_DEVICE_ITEM_PREFIX + media.id)
            .clickable(onClick = onClick),
    ) {
        GaloAsyncImage(url = media.uri, contentDescription = media.displayName, modifier = Modifier.fillMaxSize())
        if (media.kind == MediaKind.VIDEO) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "Видео",
                tint = Color.White,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        if (onServer) {
            Icon(
                Icons.Filled.CloudDone,
                contentDescription = "Оригинал на сервере",
                tint = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(16.dp)
                    .testTag(TAG_DEVICE_ITEM_ON_SERVER_PREFIX + media.id),
            )
        }
        if (orphaned) {
            Icon(
                Icons.Filled.CloudOff,
                contentDescription = "Копии на сервере нет",
                tint = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(16.dp)
                    .testTag(TAG_DEVICE_ITEM_ORPHAN_PREFIX + media.id),
            )
        }
    }
}
