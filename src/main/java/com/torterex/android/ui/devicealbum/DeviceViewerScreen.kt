/*
 * Shows device media in a full-screen, swipeable pager with a back button and an optional bottom
 * sheet. The items and start index set up the pager state, and the item on the current page
 * becomes the key for the zoom, sheet and drag state. The page composable reports zoom changes,
 * which stop paging and block the sheet gesture. The sheet is drawn outside the Scaffold and shows
 * the caller's slot for the current item.
 */
package com.torterex.android.ui.devicealbum

import androidx.compose.foundation.gestures.detectVerticalDragGestures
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
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.MediaKind

/** Test tag on the pager (for Compose UI tests). */
const val TAG_DEVICE_VIEWER_PAGER = "device_viewer_pager"

/**
 * Fullscreen browser over the on-device [DeviceMedia] list: a horizontal pager on a black surface.
 *
 * **Swipe-up metadata sheet**: when [tagsSection] is non-null, an upward drag on a non-video item that
 * is not zoomed opens a bottom sheet rendering that slot for the current item.
 *
 * Original sources are resolved through [originalSourceProvider]. Calls [onBack] right away when
 * [items] is empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceViewerScreen(
    items: List<DeviceMedia>,
    initialIndex: Int,
    onBack: () -> Unit,
    serverPhotoByMediaId: Map<Long, String> = emptyMap(),
    tagsSection: (@Composable (DeviceMedia) -> Unit)? = null,
    originalSourceProvider: suspend (Long) -> OriginalSource? = { null },
) {
    if (items.isEmpty()) {
        onBack()
        return
    }
    // This must come after the empty check, because coerceIn throws when lastIndex is -1. For
    // example, with 3 items a start of 7 becomes 2 and a start of -1 becomes 0.
    val safeStart = initialIndex.coerceIn(0, items.lastIndex)
    // The page-count lambda reads items.size on each call, so the pager follows the list as it
    // changes; initialPage only applies when the state is first created.
    val pagerState = rememberPagerState(initialPage = safeStart) { items.size }
    // getOrNull gives null if currentPage is outside items, for example after the list shrinks;
    // that turns off both the gesture and the sheet.
    val current = items.getOrNull(pagerState.currentPage)
    // Per-item state: reset whenever the current page shows a different item.
    var zoomed by remember(current?.id) { mutableStateOf(false) }
    var sheetOpen by remember(current?.id) { mutableStateOf(false) }
    var dragUp by remember(current?.id) { mutableFloatStateOf(0f) }

    val sheetGesture = if (tagsSection != null) {
        // Both keys restart the gesture coroutine, so canOpen is worked out again when the page or
        // the zoom changes; without them it would keep a stale value.
        Modifier.pointerInput(current?.id, zoomed) {
            val canOpen = current != null && !zoomed && current.kind != MediaKind.VIDEO
            // Upward movement gives negative deltas; drags of -50 and then -40 add up to -90,
            // which is past -80 and opens the sheet, while a total of -60 does not.
            detectVerticalDragGestures(
                onDragStart = { dragUp = 0f },
                // Opens only after an upward drag of more than 80 px.
                onDragEnd = { if (canOpen && dragUp < -80f) sheetOpen = true },
                onVerticalDrag = { _, delta -> dragUp += delta },
            )
        }
    } else {
        // With no sheet slot, no drag detector is attached, so vertical drags reach the pages
        // unchanged.
        Modifier
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            color = Color.Black,
        ) {
            // While zoomed, swiping is off so that panning inside the image does not turn the
            // page.
            HorizontalPager(
                state = pagerState,
                userScrollEnabled = !zoomed,
                modifier = Modifier
                    .fillMaxSize()
                    .then(sheetGesture)
                    .testTag(TAG_DEVICE_VIEWER_PAGER),
            ) { page ->
                val item = items[page]
                // The page reports its zoom through this callback, and that value drives
                // userScrollEnabled and the sheet gesture above.
                DeviceMediaViewerPage(
                    item = item,
                    onZoomChanged = { zoomed = it },
                    originalSourceProvider = originalSourceProvider,
                )
            }
        }
    }

    // tagsSection is checked again here so it can be smart-cast for the call below; dismissing the
    // sheet or moving to another item closes it.
    if (sheetOpen && tagsSection != null && current != null) {
        // With skipPartiallyExpanded the sheet opens straight to full height and skips the
        // half-open state.
        ModalBottomSheet(
            onDismissRequest = { sheetOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            tagsSection(current)
        }
    }
}
