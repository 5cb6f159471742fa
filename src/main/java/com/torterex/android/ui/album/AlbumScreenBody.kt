/*
 * Renders an album screen from one UiState holder: an optional offline strip on top, then one of
 * three bodies. The body is a centred spinner while loading, a fixed message when there are no
 * photos, or a three-column grid of photo cells. Tapping a cell passes its list index to
 * onOpenViewer. While endReached is false, the grid ends with a full-width LoadMoreIndicator that
 * drives paging by calling viewModel.loadNextPage when loadingMore is false and the screen is
 * online.
 */
package com.torterex.android.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun AlbumScreenBody(
    state: State<AlbumViewModel.UiState>,
    onOpenViewer: (Int) -> Unit,
    viewModel: AlbumViewModel,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The strip is added above the body, not instead of it, so it can show over the spinner,
        // the empty message or the grid.
        if (state.value.offline) {
            Surface(
                modifier = Modifier.fillMaxWidth().testTag(TAG_ALBUM_OFFLINE),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                OfflineMessage(state)
            }
        }

        when {
            // Loading is checked first, so an empty list during a load shows the spinner rather
            // than the empty-album text.
            state.value.loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            state.value.photos.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("В альбоме пока нет медиа")
                }
            }
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize().testTag(TAG_ALBUM_GRID),
                    contentPadding = PaddingValues(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Keys come from photo ids, so ids must be unique within photos. The viewer
                    // gets the position in the list, not the id.
                    itemsIndexed(
                        items = state.value.photos,
                        key = { _, p -> p.id },
                    ) { index, photo ->
                        PhotoCell(photo = photo, onClick = { onOpenViewer(index) })
                    }
                    // Full-width trailing cell while more pages can be loaded
                    if (!state.value.endReached) {
                        // maxLineSpan makes the cell fill a whole row, so it sits below the photos
                        // even when the last row holds only one or two.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            LoadMoreIndicator(viewModel, state)
                        }
                    }
                }
            }
        }
    }
}

/** The offline strip's text: the load's own message, or a plain one. */
@Composable
fun OfflineMessage(state: State<AlbumViewModel.UiState>) {
    Text(
        state.value.error ?: "Нет связи с сервером",
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}

/**
 * The grid's last cell: once it shows, the next page is asked for, and again after each page lands
 * while it is still on screen. Offline it waits for a refresh instead of retrying.
 */
@Composable
fun LoadMoreIndicator(viewModel: AlbumViewModel, state: State<AlbumViewModel.UiState>) {
    // Keying on loadingMore restarts the effect each time it flips. When a page lands and it goes
    // from true to false, another load starts if this cell is still composed. Going from false to
    // true restarts the effect but triggers nothing.
    LaunchedEffect(state.value.loadingMore) {
        if (!state.value.loadingMore && !state.value.offline) viewModel.loadNextPage()
    }
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        // Offline, the box stays but is empty, so the row keeps its place without a spinner.
        if (!state.value.offline) CircularProgressIndicator()
    }
}
