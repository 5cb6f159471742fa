/*
 * Shows one album as a screen with a top bar, an overflow menu, and either a loading state, an
 * empty state or the album's photo content, plus the rename, delete and cover dialogs. AlbumScreen
 * creates an AlbumViewModel for the album id, collects its state, and resolves the album's edit
 * rights from the loaded album and the user's role. Menu items and the info panel only set boolean
 * flags held in MutableState, and the dialogs at the end of AlbumScreen are drawn while their flag
 * is true and report back to the view model. The photo cell and dialogs are separate composables
 * with test tags so tests can find them.
 */
package com.torterex.android.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.torterex.android.GaloApplication
import com.torterex.android.domain.attributes.AlbumAttributeSource
import com.torterex.android.domain.attributes.AlbumAttributesResolver
import com.torterex.android.domain.model.MediaKind
import com.torterex.android.domain.model.Photo
import com.torterex.android.ui.common.AppEmptyState
import com.torterex.android.ui.common.AppLoadingState
import com.torterex.android.ui.common.GaloAsyncImage
import com.torterex.android.ui.common.OfflineBanner

/**
 * Test tags for UI tests; the two prefix constants are joined with a photo id to give each grid
 * cell its own tag, so ids must differ for tags to stay distinct.
 */
const val TAG_ALBUM_GRID = "album_grid"
const val TAG_ALBUM_OFFLINE = "album_offline"
const val TAG_ALBUM_RENAME_DIALOG = "album_rename_dialog"
const val TAG_ALBUM_RENAME_FIELD = "album_rename_field"
const val TAG_ALBUM_RENAME_CONFIRM = "album_rename_confirm"
const val TAG_ALBUM_DELETE_DIALOG = "album_delete_dialog"
const val TAG_ALBUM_DELETE_CONFIRM = "album_delete_confirm"
const val TAG_COVER_PICKER = "cover_picker"
const val TAG_ALBUM_PANEL_OPEN = "album_panel_open"
const val TAG_PHOTO_PREFIX = "photo_"
const val TAG_COVER_OPTION_PREFIX = "cover_option_"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumScreen(
    app: GaloApplication,
    albumId: String,
    onOpenViewer: (index: Int) -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
) {
    // The factory captures app.container and albumId once; a view model already stored for this
    // owner is reused instead of building a new one.
    val viewModel: AlbumViewModel = viewModel(
        factory = viewModelFactory { initializer { AlbumViewModel(app.container, albumId) } },
    )
    // The State object itself is kept, not just its value, because AlbumScreenContent takes it as
    // an argument and reads it there.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val uiState by state
    LeaveOnAccessLost(uiState.accessLost, onBack)
    var menuOpen by remember { mutableStateOf(false) }
    // The panel raises the same dialog flags as the menu, so it gets the states themselves.
    val panelOpen = remember { mutableStateOf(false) }
    // Each flag stays a MutableState so the same object can be passed to AlbumScreenContent, while
    // the delegated vars below read and write that same state here.
    val renameOpen = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    val coverOpen = remember { mutableStateOf(false) }
    var showRename by renameOpen
    var showDelete by deleteOpen
    var showCover by coverOpen
    // Recomputed on every recomposition from the current album and role; it stays null until the
    // album has loaded, which hides the edit items and selects the empty-state branch below.
    val attributes = uiState.album?.let {
        AlbumAttributesResolver.resolve(AlbumAttributeSource.Server(it, uiState.role))
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(uiState.album?.title ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::refresh) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Обновить")
                    }
                    IconButton(
                        onClick = { panelOpen.value = true },
                        modifier = Modifier.testTag(TAG_ALBUM_PANEL_OPEN),
                    ) { Icon(Icons.Filled.Info, contentDescription = "Атрибуты и действия") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            // Aligned to the end of the column, so the overflow button sits above the photos
            // rather than inside the top bar's actions.
            Box(Modifier.align(Alignment.End)) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Действия с альбомом")
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // Rename, cover and delete are only offered when the resolved attributes allow
                    // editing; a null attributes value counts as not allowed.
                    if (attributes?.canEdit == true) {
                        DropdownMenuItem(
                            text = { Text("Переименовать") },
                            onClick = {
                                menuOpen = false
                                showRename = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Обложка") },
                            onClick = {
                                menuOpen = false
                                showCover = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Удалить в корзину") },
                            onClick = {
                                menuOpen = false
                                showDelete = true
                            },
                        )
                    }
                    // Settings is outside the check, so it shows for every user, even before the
                    // album loads.
                    DropdownMenuItem(
                        text = { Text("Настройки") },
                        onClick = {
                            menuOpen = false
                            onOpenSettings()
                        },
                    )
                }
            }
            when {
                // Loading wins over every other case, so neither the banner nor the photo pane
                // appears while loading is true.
                uiState.loading -> AppLoadingState()
                // An empty album shows the photo pane instead of the empty-state text when the user
                // may edit it, so its panel stays in reach. While the album is still null,
                // attributes is null and "!= true" treats that as false, so the empty-state text is
                // shown. The photo pane draws its own offline strip, so the banner is only here.
                uiState.photos.isEmpty() && attributes?.canEdit != true -> {
                    OfflineBanner(uiState.offline)
                    AppEmptyState("В альбоме пока нет фото")
                }
                // Reached only when there are photos or the user may edit. If photos exist but the
                // album is still null, no branch matches and only the overflow button is drawn.
                // Empty PaddingValues are passed because the Column already applied the Scaffold
                // padding.
                attributes != null -> AlbumScreenContent(
                    panelOpen, attributes, viewModel, onOpenSettings, coverOpen, renameOpen,
                    deleteOpen, state, onOpenViewer, PaddingValues(),
                )
            }
        }
    }

    // The dialog leaves composition when the flag turns false, so each reopening seeds its field
    // from the album's current title.
    if (showRename) {
        RenameAlbumDialog(
            initial = uiState.album?.title.orEmpty(),
            onConfirm = { title ->
                viewModel.rename(title)
                showRename = false
            },
            onDismiss = { showRename = false },
        )
    }
    // The flag is cleared before delete runs, and onBack is handed to the view model instead of
    // being called here.
    if (showDelete) {
        DeleteAlbumDialog(
            title = uiState.album?.title.orEmpty(),
            onConfirm = {
                showDelete = false
                viewModel.delete(onBack)
            },
            onDismiss = { showDelete = false },
        )
    }
    // The picker gets the same photo list as the grid; choosing a photo sends its id to setCover
    // and then closes the dialog.
    if (showCover) {
        CoverPickerDialog(
            photos = uiState.photos,
            onPick = { photoId ->
                viewModel.setCover(photoId)
                showCover = false
            },
            onDismiss = { showCover = false },
        )
    }
}

/**
 * Keeps its own editable copy of the title; onConfirm receives the text exactly as typed, with no
 * trimming.
 */
@Composable
fun RenameAlbumDialog(
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded from initial on first composition only; later changes to initial do not reset a field
    // the user is editing.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        modifier = Modifier.testTag(TAG_ALBUM_RENAME_DIALOG),
        onDismissRequest = onDismiss,
        title = { Text("Переименовать альбом") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                label = { Text("Название") },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TAG_ALBUM_RENAME_FIELD),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text) },
                enabled = text.isNotBlank(),
                modifier = Modifier.testTag(TAG_ALBUM_RENAME_CONFIRM),
            ) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    )
}

@Composable
fun DeleteAlbumDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Confirm and dismiss are passed straight to the buttons, so the caller decides what happens
    // and closes the dialog itself.
    AlertDialog(
        modifier = Modifier.testTag(TAG_ALBUM_DELETE_DIALOG),
        onDismissRequest = onDismiss,
        title = { Text("Удалить альбом?") },
        text = { Text("«$title» и его фото будут перемещены в корзину.") },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag(TAG_ALBUM_DELETE_CONFIRM),
            ) { Text("В корзину") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    )
}

@Composable
fun CoverPickerDialog(
    photos: List<Photo>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button; tapping a thumbnail is the confirmation and calls onPick right
    // away.
    AlertDialog(
        modifier = Modifier.testTag(TAG_COVER_PICKER),
        onDismissRequest = onDismiss,
        title = { Text("Обложка альбома") },
        text = {
            if (photos.isEmpty()) {
                Text("В альбоме нет фото")
            } else {
                // Three fixed columns with a 360 dp height cap keep the lazy grid bounded inside
                // the dialog; longer lists scroll within that height.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.heightIn(max = 360.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Photo ids serve as lazy item keys, which must be unique within the list or
                    // the grid fails.
                    items(photos, key = { it.id }) { photo ->
                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .clickable { onPick(photo.id) }
                                .testTag(TAG_COVER_OPTION_PREFIX + photo.id),
                        ) {
                            // Uses the first non-null URL in the order thumb, medium, preview; for
                            // example, a photo with no thumbnail but a medium URL loads the medium
                            // one.
                            GaloAsyncImage(
                                url = photo.thumbUrl ?: photo.mediumUrl ?: photo.previewUrl,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
    )
}

/**
 * A square, clickable grid cell showing a photo's best available image, with a play icon added for
 * videos.
 */
@Composable
fun PhotoCell(photo: Photo, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .testTag(TAG_PHOTO_PREFIX + photo.id)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The same thumb, medium, preview fallback as the cover picker; the original filename
        // serves as the accessibility description.
        GaloAsyncImage(
            url = photo.thumbUrl ?: photo.mediumUrl ?: photo.previewUrl,
            contentDescription = photo.originalFilename,
            modifier = Modifier.fillMaxSize(),
        )
        // Only VIDEO items get the overlay, centred explicitly even though the Box aligns content
        // to the top start.
        if (photo.kind == MediaKind.VIDEO) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "Видео",
                tint = Color.White,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
