/*
 * Renders the albums screen by binding AlbumsViewModel state to a stateless content composable.
 * The top bar holds a sort menu and buttons for profile, uploads, refresh and logout. An offline
 * banner can appear above the body. The body shows a spinner, an empty message, or a two-column
 * grid that mixes server album cards and device album cards. Both card kinds draw their text
 * through AlbumCardBody. On device cards, the storage icons come from the album's sync mode, and a
 * sync status line appears when progress exists; that line may pulse. The constants below are test
 * tags, and the per-item tags append an album id or an enum name.
 */
package com.torterex.android.ui.albums

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torterex.android.domain.model.AlbumSort
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.sync.AlbumSyncProgress
import com.torterex.android.ui.GaloViewModelFactory
import com.torterex.android.ui.common.GaloAsyncImage
import com.torterex.android.ui.common.RequestMediaAccess
import com.torterex.android.ui.common.UserAvatar

/**
 * Test tags looked up by UI tests; every name ending in PREFIX is completed at runtime, e.g.
 * TAG_ALBUM_CARD_PREFIX + "42" gives "album_card_42", and TAG_ALBUMS_SORT_OPTION_PREFIX + "TITLE"
 * gives "albums_sort_option_TITLE".
 */
const val TAG_ALBUMS_AVATAR = "albums_avatar"
const val TAG_ALBUMS_GRID = "albums_grid"
const val TAG_ALBUMS_OFFLINE = "albums_offline"
const val TAG_ALBUMS_SORT = "albums_sort"
const val TAG_ALBUMS_SORT_MARKED_PREFIX = "albums_sort_marked_"
const val TAG_ALBUMS_SORT_MARKED_REVERSED = "albums_sort_marked_reversed"
const val TAG_ALBUMS_SORT_OPTION_PREFIX = "albums_sort_option_"
const val TAG_ALBUMS_SORT_REVERSED = "albums_sort_reversed"
const val TAG_ALBUM_CARD_PREFIX = "album_card_"
const val TAG_ALBUM_COUNT_PREFIX = "album_count_"
const val TAG_ALBUM_STATUS_PREFIX = "album_status_"
const val TAG_ALBUM_STORAGE_CLOUD_PREFIX = "album_storage_cloud_"
const val TAG_ALBUM_STORAGE_DEVICE_PREFIX = "album_storage_device_"
const val TAG_DEVICE_ALBUM_CARD_PREFIX = "device_album_card_"

/**
 * Stateful entry point: it obtains the view model, observes its state and forwards user actions to
 * it, while navigation stays with the caller through the on* lambdas.
 */
@Composable
fun AlbumsScreen(
    factory: GaloViewModelFactory,
    onOpenAlbum: (String) -> Unit,
    onOpenDeviceAlbum: (String) -> Unit,
    onOpenUploads: () -> Unit,
    onOpenProfile: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // The view model is scoped to the nearest ViewModelStoreOwner, so recomposition reuses the
    // same instance instead of building a new one through the factory.
    val model: AlbumsViewModel = viewModel(factory = factory)
    // Collection runs only while the lifecycle is at least STARTED, so a backgrounded screen stops
    // receiving state updates.
    val state by model.state.collectAsStateWithLifecycle()
    // model.refresh is handed to RequestMediaAccess as its callback; when it fires is decided by
    // that composable, not here.
    RequestMediaAccess { model.refresh() }
    // Logout receives onLoggedOut as an argument, so the view model decides when navigation away
    // happens rather than this screen navigating immediately.
    AlbumsContent(
        state = state,
        onOpenAlbum = onOpenAlbum,
        onOpenDeviceAlbum = onOpenDeviceAlbum,
        onOpenUploads = onOpenUploads,
        onOpenProfile = onOpenProfile,
        onRefresh = model::refresh,
        onLogout = { model.logout(onLoggedOut) },
        onSortChange = model::setSort,
        onReversedChange = model::setReversed,
    )
}

/**
 * Stateless: everything drawn comes from state and every action leaves through a callback, so it
 * can be driven with any UiState in tests or previews.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun AlbumsContent(
    state: AlbumsViewModel.UiState,
    onOpenAlbum: (String) -> Unit,
    onOpenDeviceAlbum: (String) -> Unit,
    onOpenUploads: () -> Unit,
    onOpenProfile: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onSortChange: (AlbumSort) -> Unit,
    onReversedChange: (Boolean) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Альбомы") },
                actions = {
                    AlbumSortMenu(state.sort, state.reversed, onSortChange, onReversedChange)
                    IconButton(onOpenProfile, Modifier.testTag(TAG_ALBUMS_AVATAR)) {
                        UserAvatar(state.avatarUrl, "Профиль", 32.dp)
                    }
                    IconButton(onOpenUploads) { Icon(Icons.Filled.CloudUpload, "Загрузки") }
                    IconButton(onRefresh) { Icon(Icons.Filled.Refresh, "Обновить") }
                    IconButton(onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, "Выйти") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The banner depends only on state.offline and sits above whichever branch of the when
            // below is chosen, so cached albums stay visible while offline.
            if (state.offline) Surface(
                modifier = Modifier.fillMaxWidth().testTag(TAG_ALBUMS_OFFLINE),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Text(
                    "Нет связи с сервером",
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            when {
                // The spinner replaces content only when nothing is loaded yet; with loading=true
                // and three items the grid keeps showing during a refresh.
                state.loading && state.items.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                // Reached when items are empty and loading is false, so the empty message never
                // flashes during the first load.
                state.items.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Пока нет альбомов") }
                else -> LazyVerticalGrid(
                    GridCells.Fixed(2),
                    Modifier.fillMaxSize().testTag(TAG_ALBUMS_GRID),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Stable keys let items keep identity when a sort change reorders them;
                    // Compose lazy layouts require the keys to be unique within the list.
                    items(state.items, key = { it.key }) { item ->
                        when (item) {
                            is AlbumListItem.ServerAlbum -> ServerAlbumCard(item) { onOpenAlbum(item.album.id) }
                            is AlbumListItem.DeviceAlbumItem -> DeviceAlbumCard(item) { onOpenDeviceAlbum(item.album.id) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Dropdown that lists every AlbumSort option plus a separate descending toggle, marking the active
 * choices with a check icon; every click closes the menu before reporting the choice.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun AlbumSortMenu(
    sort: AlbumSort,
    reversed: Boolean,
    onSortChange: (AlbumSort) -> Unit,
    onReversedChange: (Boolean) -> Unit,
) {
    // The open flag lives only in this composition, so the menu starts closed whenever this
    // composable enters composition again.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(
            onClick = { open = true },
            modifier = Modifier.testTag(TAG_ALBUMS_SORT),
        ) { Icon(Icons.AutoMirrored.Filled.Sort, "Сортировка") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Menu order follows the enum's declaration order; the labelled return exits only the
            // leadingIcon lambda, leaving an empty icon slot on every option except the current
            // sort.
            AlbumSort.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label()) },
                    onClick = { open = false; onSortChange(option) },
                    modifier = Modifier.testTag(TAG_ALBUMS_SORT_OPTION_PREFIX + option.name),
                    leadingIcon = {
                        if (option != sort) return@DropdownMenuItem
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = "Выбрано",
                            modifier = Modifier.testTag(TAG_ALBUMS_SORT_MARKED_PREFIX + option.name),
                        )
                    },
                )
            }
            // Separates the direction toggle from the sort-field options, since reversing applies
            // to whichever field is selected.
            HorizontalDivider()
            // Sends the negation of the current flag: with reversed=false a click reports true;
            // the check appears only while reversed is true.
            DropdownMenuItem(
                text = { Text("По убыванию") },
                onClick = { open = false; onReversedChange(!reversed) },
                modifier = Modifier.testTag(TAG_ALBUMS_SORT_REVERSED),
                leadingIcon = {
                    if (!reversed) return@DropdownMenuItem
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "Выбрано",
                        modifier = Modifier.testTag(TAG_ALBUMS_SORT_MARKED_REVERSED),
                    )
                },
            )
        }
    }
}

/**
 * The when has no else branch, so adding an AlbumSort entry without a label here stops
 * compilation.
 */
private fun AlbumSort.label(): String = when (this) {
    AlbumSort.UPDATED -> "По времени изменения"
    AlbumSort.TITLE -> "По названию"
    AlbumSort.PHOTOS -> "По числу фото"
}

/**
 * Shared body for server- and device-album cards: title with an optional
 * linked-album line, storage icons with the item count, and an optional
 * sync status line.
 */
@Composable
private fun AlbumCardBody(
    albumId: String,
    title: String,
    placement: StoragePlacement,
    countText: String,
    linkedServerTitle: String?,
    sync: AlbumSyncProgress? = null,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A weight with fill=false lets the title shrink and ellipsize to leave room for the
            // linked title, but never stretches it wider than its text.
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The arrow line is appended to the right of the title and ellipsizes independently,
            // so a long linked title never pushes the title off screen.
            if (linkedServerTitle != null) Text(
                "→ $linkedServerTitle",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        // For the three placements: CLOUD shows only the cloud icon, DEVICE only the card icon,
        // and DEVICE_AND_CLOUD both with a 4 dp gap before the cloud; the gap is dropped when the
        // cloud icon stands first.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (placement != StoragePlacement.CLOUD) Icon(
                Icons.Filled.SdCard,
                "Карта памяти",
                Modifier.size(16.dp).testTag("$TAG_ALBUM_STORAGE_DEVICE_PREFIX$albumId"),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (placement != StoragePlacement.DEVICE) Icon(
                Icons.Filled.Cloud,
                "Облако",
                Modifier
                    .padding(start = if (placement == StoragePlacement.CLOUD) 0.dp else 4.dp)
                    .size(16.dp)
                    .testTag("$TAG_ALBUM_STORAGE_CLOUD_PREFIX$albumId"),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                countText,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 6.dp).testTag("$TAG_ALBUM_COUNT_PREFIX$albumId"),
            )
        }
        // Server cards never pass sync, so the status line appears only on device cards whose item
        // carries progress.
        if (sync != null) AlbumSyncLine(albumId, sync, Modifier.padding(top = 2.dp))
    }
}

/**
 * Shows the progress text from cardText, tinting it and optionally pulsing it, with the same
 * status tag in both branches so tests find it either way.
 */
@Composable
private fun AlbumSyncLine(albumId: String, sync: AlbumSyncProgress, modifier: Modifier = Modifier) {
    val text = sync.cardText()
    // && binds tighter than ||, so the error colour applies when copies are missing, or when a
    // sync failed and is no longer running; failed=true with running=true and no missing copies
    // keeps the normal colour.
    val color = if (sync.missingCopies > 0 || sync.failed && !sync.running) MaterialTheme.colorScheme.error
    else MaterialTheme.colorScheme.onSurfaceVariant
    // The infinite transition exists only while pulsing, so turning pulsing off removes it, and
    // turning it back on restarts the fade at 0.35 alpha.
    if (sync.pulsing) {
        val pulse = rememberInfiniteTransition(label = "album-sync")
        // Alpha moves linearly from 0.35 to 1 over 900 ms and back again, giving a 1.8 s full
        // cycle.
        val alpha by pulse.animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
            label = "album-sync-alpha",
        )
        Text(text, modifier.alpha(alpha).testTag("$TAG_ALBUM_STATUS_PREFIX$albumId"),
            color = color, style = MaterialTheme.typography.bodySmall, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    } else Text(text, modifier.testTag("$TAG_ALBUM_STATUS_PREFIX$albumId"), color = color,
        style = MaterialTheme.typography.bodySmall, maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Server albums are always drawn as cloud-only with no linked title and no sync line; a click
 * reports the server album id.
 */
@Composable
private fun ServerAlbumCard(album: AlbumListItem.ServerAlbum, onClick: () -> Unit) {
    val details = album.album
    Card(Modifier.fillMaxWidth().testTag(TAG_ALBUM_CARD_PREFIX + details.id).clickable(onClick = onClick)) {
        Column {
            // The thumbnail URL is preferred, falling back to the medium cover when the thumbnail
            // is null.
            GaloAsyncImage(
                url = details.coverThumbUrl ?: details.coverMediumUrl,
                contentDescription = details.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(MaterialTheme.shapes.medium),
            )
            AlbumCardBody(
                albumId = details.id,
                title = details.title,
                placement = StoragePlacement.CLOUD,
                countText = "${details.photosCount} фото",
                linkedServerTitle = null,
            )
        }
    }
}

/**
 * Device albums show their own cover, name and item count, with storage icons derived from the
 * sync mode; a click reports the device album id.
 */
@Composable
private fun DeviceAlbumCard(item: AlbumListItem.DeviceAlbumItem, onClick: () -> Unit) {
    val deviceAlbum = item.album
    // The linked server title is dropped when it equals the device album name: "Camera" linked to
    // "Camera" shows no arrow, linked to "Trips" shows "→ Trips".
    val linked = item.linkedServerTitle?.takeIf { it != deviceAlbum.name }
    Card(Modifier.fillMaxWidth().testTag(TAG_DEVICE_ALBUM_CARD_PREFIX + deviceAlbum.id).clickable(onClick = onClick)) {
        Column {
            GaloAsyncImage(
                url = deviceAlbum.coverUri,
                contentDescription = deviceAlbum.name,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(MaterialTheme.shapes.medium),
            )
            AlbumCardBody(
                albumId = deviceAlbum.id,
                title = deviceAlbum.name,
                placement = placementOf(item.mode),
                countText = "${deviceAlbum.itemCount} эл.",
                linkedServerTitle = linked,
                sync = item.progress,
            )
        }
    }
}

/**
 * The when is exhaustive over SyncMode: DISABLED keeps the album on the device only, while COPY
 * and MOVE both map to showing the device and cloud icons together.
 */
private fun placementOf(mode: SyncMode): StoragePlacement = when (mode) {
    SyncMode.DISABLED -> StoragePlacement.DEVICE
    SyncMode.COPY, SyncMode.MOVE -> StoragePlacement.DEVICE_AND_CLOUD
}
