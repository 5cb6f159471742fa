/*
 * Shows an album's photos and videos in a fullscreen viewer that pages sideways, with ViewerScreen
 * linking a ViewerViewModel to the UI-only ViewerContent. Photos flow from the view model through
 * ViewerContent into a HorizontalPager, where MediaPage picks a video player, a panorama view or a
 * zoomable image for each item. An upward drag opens a bottom sheet built by
 * ViewerPhotoSheetContent, which gets three nullable state holders. When a holder is non-null,
 * ViewerScreen shows the matching dialog. The dialog calls the view model and then sets the holder
 * back to null. A page that reports zoom stops both paging and the sheet gesture.
 */
package com.torterex.android.ui.viewer

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.torterex.android.GaloApplication
import com.torterex.android.domain.model.MediaKind
import com.torterex.android.domain.model.Photo
import com.torterex.android.ui.photo.AlbumPickerDialog
import com.torterex.android.ui.photo.DeletePhotoDialog
import com.torterex.android.ui.photo.RenamePhotoDialog

/**
 * Used as the pager's test tag.
 */
const val TAG_VIEWER_PAGER = "viewer_pager"

@Composable
fun ViewerScreen(
    app: GaloApplication,
    albumId: String,
    initialIndex: Int,
    onBack: () -> Unit,
    onOpenAttributeSettings: () -> Unit = {},
) {
    val context = LocalContext.current
    // The factory captures app.container and albumId, and viewModel() runs it only when the
    // current owner has no ViewerViewModel yet.
    val viewModel: ViewerViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ViewerViewModel(app.container, albumId) }
        },
    )
    val photos by viewModel.photos.collectAsStateWithLifecycle()
    // role and preferences stay as State objects rather than delegated values. This lets the
    // remembered sheet content read their latest values even though they are not among its
    // remember keys.
    val role = viewModel.role.collectAsStateWithLifecycle()
    val preferences = viewModel.preferences.collectAsStateWithLifecycle()
    val albums by viewModel.albums.collectAsStateWithLifecycle()

    // These are kept as MutableState holders so the same objects can be handed to the sheet
    // content and also read by delegation below.
    val renameState = remember { mutableStateOf<Photo?>(null) }
    val deleteState = remember { mutableStateOf<Photo?>(null) }
    val albumActionState = remember { mutableStateOf<Pair<Photo, Boolean>?>(null) }
    var renamePhoto by renameState
    var deletePhoto by deleteState
    /** (photo, isCopy) — копирование или перемещение в другой альбом. */
    var albumAction by albumActionState
    // The sheet's actions set the three states above.
    val sheet = remember(viewModel, context, albumId, onOpenAttributeSettings) {
        ViewerPhotoSheetContent(
            viewModel, context, albumId, onOpenAttributeSettings, preferences, role, renameState, albumActionState, deleteState,
        )
    }

    ViewerContent(
        photos = photos,
        initialIndex = initialIndex,
        onBack = onBack,
        sheet = { photo -> sheet(photo) },
    )

    // On confirm, each dialog calls the view model and then clears its state to close itself. On
    // dismiss, it only clears the state.
    renamePhoto?.let { photo ->
        RenamePhotoDialog(
            initial = photo.originalFilename,
            onConfirm = { name ->
                viewModel.rename(photo.id, name)
                renamePhoto = null
            },
            onDismiss = { renamePhoto = null },
        )
    }
    deletePhoto?.let { photo ->
        DeletePhotoDialog(
            title = photo.originalFilename,
            onConfirm = {
                viewModel.delete(photo.id)
                deletePhoto = null
            },
            onDismiss = { deletePhoto = null },
        )
    }
    // The current album is left out of the targets. A null pick closes the dialog without copying
    // or moving.
    albumAction?.let { (photo, isCopy) ->
        AlbumPickerDialog(
            title = if (isCopy) "Копировать в альбом" else "Переместить в альбом",
            albums = albums.filter { it.id != albumId },
            onPick = { target ->
                target?.let { if (isCopy) viewModel.copy(photo.id, it) else viewModel.move(photo.id, it) }
                albumAction = null
            },
            onDismiss = { albumAction = null },
        )
    }
}

/**
 * Pager content — a horizontally paging fullscreen viewer, kept apart from the view-model wiring.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewerContent(
    photos: List<Photo>,
    initialIndex: Int,
    onBack: () -> Unit,
    sheet: (@Composable (Photo) -> Unit)? = null,
) {
    // An empty list shows a placeholder and returns early. Without this, coerceIn below would get
    // the range 0..-1 and throw.
    if (photos.isEmpty()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("…") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                    },
                )
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Пусто", color = Color.White)
            }
        }
        return
    }

    // The start page is clamped, so 7 with 5 photos becomes 4 and -1 becomes 0. pageCount reads
    // photos.size each time, so the page count follows list changes.
    val state = rememberPagerState(initialPage = initialIndex.coerceIn(0, photos.lastIndex), pageCount = { photos.size })
    // getOrNull covers a current page that is past the end after the list shrinks.
    val currentPhoto = photos.getOrNull(state.currentPage)
    // Keyed by the current photo id, so zoom, sheet-open and drag totals reset to their defaults
    // whenever the visible item changes.
    var zoomed by remember(currentPhoto?.id) { mutableStateOf(false) }
    // Paging is disabled while a panorama is on screen or the image is zoomed.
    val allowSwipe = currentPhoto?.isPanorama != true && !zoomed
    var sheetOpen by remember(currentPhoto?.id) { mutableStateOf(false) }
    var dragUp by remember(currentPhoto?.id) { mutableFloatStateOf(0f) }

    val sheetGesture = if (sheet != null) {
        // The block restarts when the photo or zoom state changes, so canOpen is worked out again
        // for the new conditions.
        Modifier.pointerInput(currentPhoto?.id, zoomed) {
            val canOpen = currentPhoto != null && !zoomed && !currentPhoto.isPanorama &&
                currentPhoto.kind != MediaKind.VIDEO
            // dragUp adds up signed pixel deltas, and upward movement is negative. For example,
            // deltas of -30, -30 and -25 sum to -85, which passes -80 and opens the sheet. Any
            // downward movement in the same drag cancels part of the total.
            detectVerticalDragGestures(
                onDragStart = { dragUp = 0f },
                // A long enough upward drag opens the options sheet.
                onDragEnd = { if (canOpen && dragUp < -80f) sheetOpen = true },
                onVerticalDrag = { _, delta -> dragUp += delta },
            )
        }
    } else {
        Modifier
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(currentPhoto?.originalFilename ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Surface(modifier = Modifier.fillMaxSize().padding(padding), color = Color.Black) {
            // Disabling userScrollEnabled blocks only swipes. beyondViewportPageCount keeps one
            // neighbour on each side composed.
            HorizontalPager(
                state = state,
                userScrollEnabled = allowSwipe,
                beyondViewportPageCount = 1,
                modifier = Modifier.fillMaxSize().then(sheetGesture).testTag(TAG_VIEWER_PAGER),
            ) { page ->
                MediaPage(
                    photo = photos[page],
                    active = page == state.currentPage,
                    onZoomChange = { zoomed = it },
                )
            }
        }
    }

    // The sheet appears only for a real current photo. It closes on a page change because
    // sheetOpen is keyed by the photo id. skipPartiallyExpanded opens it straight to full height.
    if (sheetOpen && sheet != null && currentPhoto != null) {
        ModalBottomSheet(
            onDismissRequest = { sheetOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) { sheet(currentPhoto) }
    }
}

/**
 * Chooses a renderer by kind: video first, then panorama, then still image. A video or panorama
 * with no usable URL renders nothing.
 */
@Composable
private fun MediaPage(photo: Photo, active: Boolean, onZoomChange: (Boolean) -> Unit) {
    when {
        photo.kind == MediaKind.VIDEO -> {
            // Tries the playback URL first, then the original, then the download URL. The poster
            // uses the medium size, or the thumbnail if that is missing.
            val url = photo.playbackUrl ?: photo.originalUrl ?: photo.downloadUrl
            if (url != null) {
                VideoPlayer(url, posterUrl = photo.mediumUrl ?: photo.thumbUrl, modifier = Modifier.fillMaxSize())
            }
        }
        photo.isPanorama -> {
            // Prefer the full-resolution original.
            val url = photo.originalUrl ?: photo.previewUrl ?: photo.mediumUrl
            if (url != null) AndroidPanorama(url)
        }
        else -> {
            // Falls back from the largest display size to the thumbnail; the full original is
            // passed on separately as hiResUrl.
            val previewUrl = photo.previewUrl ?: photo.mediumUrl ?: photo.originalUrl ?: photo.thumbUrl
            // Only the page marked active is told it is current. Every composed page reports zoom
            // into the same flag in ViewerContent.
            ZoomableImage(
                previewUrl = previewUrl,
                hiResUrl = photo.originalUrl,
                contentDescription = photo.originalFilename,
                naturalWidth = photo.width,
                naturalHeight = photo.height,
                onZoomChanged = onZoomChange,
                modifier = Modifier.fillMaxSize(),
                active = active,
            )
        }
    }
}

/**
 * factory creates the PanoramaView, and update passes it the URL to load.
 */
@Composable
private fun AndroidPanorama(url: String) {
    AndroidView(
        factory = { context -> PanoramaView(context) },
        update = { view -> view.load(url) },
        modifier = Modifier.fillMaxSize(),
    )
}
