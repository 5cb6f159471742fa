/*
 * Shows one remote image that can be pinched, panned and double-tapped. A PhotoZoom instance does
 * the zoom math, and its scale and offsets are copied into Compose state that drives a
 * graphicsLayer. Gestures pass PhotoZoom focus points measured from the viewport centre, then call
 * sync(), which copies the transform out and reports changes of the zoomed flag. While zoomed, the
 * request switches to the hi-res URL when one exists, at a capped bitmap size, and uses the
 * preview's memory cache entry as a placeholder. A small spinner shows while that detail image
 * loads.
 */
package com.torterex.android.ui.viewer

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Size
import com.torterex.android.data.image.ObjectCacheKey
import com.torterex.android.domain.viewer.PhotoZoom

/**
 * Test tags on the gesture box and on the detail-loading spinner.
 */
const val TAG_ZOOMABLE_IMAGE = "zoomable_image"
const val TAG_ZOOM_LOADING = "zoom_loading"

/** UI-facing pinch/pan UX over a single loaded image layer. */
@Composable
fun ZoomableImage(
    previewUrl: String?,
    hiResUrl: String?,
    contentDescription: String?,
    naturalWidth: Int,
    naturalHeight: Int,
    onZoomChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = true,
) {
    // The layer reads only the mirrored state below, so PhotoZoom values reach the screen only
    // through sync().
    val zoom = remember { PhotoZoom() }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Starts from the parameters, but onSuccess can fill it from the decoded drawable when they
    // are not positive.
    var naturalSize by remember { mutableStateOf(IntSize(naturalWidth, naturalHeight)) }
    var layerScale by remember { mutableFloatStateOf(1f) }
    var panX by remember { mutableFloatStateOf(0f) }
    var panY by remember { mutableFloatStateOf(0f) }
    var zoomed by remember { mutableStateOf(false) }
    var detailLoading by remember { mutableStateOf(false) }

    // Calls onZoomChanged only when the zoomed flag flips, not on every gesture frame.
    fun sync() {
        layerScale = zoom.layerScale
        panX = zoom.offsetX
        panY = zoom.offsetY
        val nowZoomed = zoom.isZoomed
        if (nowZoomed != zoomed) {
            zoomed = nowZoomed
            onZoomChanged(nowZoomed)
        }
    }

    // Non-positive dimensions are ignored, so a size already learned from the drawable is not
    // replaced by zeros.
    LaunchedEffect(naturalWidth, naturalHeight) {
        if (naturalWidth > 0 && naturalHeight > 0 &&
            (naturalSize.width != naturalWidth || naturalSize.height != naturalHeight)
        ) {
            naturalSize = IntSize(naturalWidth, naturalHeight)
        }
    }
    // Re-runs whenever either size changes, pushing both into PhotoZoom and mirroring the
    // transform it recomputes.
    LaunchedEffect(viewport, naturalSize) {
        zoom.setNaturalSize(naturalSize.width.toFloat(), naturalSize.height.toFloat())
        zoom.setViewport(viewport.width.toFloat(), viewport.height.toFloat())
        sync()
    }

    // When the image becomes inactive, zoom resets, and sync reports false to the caller if it was
    // zoomed.
    LaunchedEffect(active) {
        if (!active) {
            zoom.reset()
            sync()
        }
    }

    // Read on every recomposition, so a change of zoomed swaps the URL and rebuilds the request
    // below.
    val source = zoomSource(previewUrl, hiResUrl, zoomed)

    Box(
        modifier = modifier
            .onSizeChanged { viewport = it }
            .testTag(TAG_ZOOMABLE_IMAGE)
            .pointerInput(viewport) {
                // The handler restarts when viewport changes; before the first measure it ends at
                // once, so no gestures are handled until the box has a size.
                if (viewport.width <= 0 || viewport.height <= 0) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false lets a gesture start even if another handler
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.count { it.pressed }
                        // With two or more fingers, zoom and pan are applied in the same step.
                        if (pressed >= 2) {
                            val zoomChange = event.calculateZoom()
                            val pan = event.calculatePan()
                            if (zoomChange != 1f || pan != Offset.Zero) {
                                val centroid = event.calculateCentroid(useCurrent = true)
                                // Focus is measured from the viewport centre: on a 1080×1920
                                // viewport, a centroid at (540, 960) gives focus (0, 0).
                                zoom.scaleBy(
                                    factor = zoomChange,
                                    focusX = centroid.x - viewport.width / 2f,
                                    focusY = centroid.y - viewport.height / 2f,
                                )
                                zoom.panBy(pan.x, pan.y)
                                sync()
                                // Consuming marks the movement as handled for other pointer
                                // handlers.
                                event.changes.forEach { it.consume() }
                            }
                        } else if (pressed == 1 && zoom.isZoomed) {
                            val pan = event.calculatePan()
                            if (pan != Offset.Zero) {
                                zoom.panBy(pan.x, pan.y)
                                sync()
                                event.changes.forEach { it.consume() }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .pointerInput(viewport) {
                // Double taps toggle zoom around the tap point, using the same centre-relative
                // focus as pinches.
                detectTapGestures(
                    onDoubleTap = { offset ->
                        zoom.toggleDoubleTap(
                            focusX = offset.x - viewport.width / 2f,
                            focusY = offset.y - viewport.height / 2f,
                        )
                        sync()
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val context = LocalContext.current
        // Recomputed only when the viewport changes; it is null until the box has a size.
        val zoomSize = remember(viewport) { zoomBitmapSize(viewport) }
        val request =
            remember(source, previewUrl, zoomed, zoomSize, context) {
                // The size limit is passed only while zoomed, so the unzoomed request keeps Coil's
                // default sizing.
                zoomImageRequest(
                    context = context,
                    source = source,
                    previewUrl = previewUrl,
                    zoomSize = if (zoomed) zoomSize else null,
                )
            }
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = layerScale
                    scaleY = layerScale
                    translationX = panX
                    translationY = panY
                },
            contentScale = ContentScale.Fit,
            onLoading = { detailLoading = true },
            onSuccess = { success ->
                detailLoading = false
                if (naturalSize.width <= 0 || naturalSize.height <= 0) {
                    val drawable = success.result.drawable
                    if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                        naturalSize = IntSize(drawable.intrinsicWidth, drawable.intrinsicHeight)
                    }
                }
            },
            onError = { detailLoading = false },
        )
        if (showZoomLoading(zoomed, source, previewUrl, detailLoading)) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(24.dp)
                    .testTag(TAG_ZOOM_LOADING),
                strokeWidth = 2.dp,
                color = Color.White,
            )
        }
    }
}

/**
 * Falls back to the preview when not zoomed, or when the hi-res URL is null or blank.
 */
internal fun zoomSource(previewUrl: String?, hiResUrl: String?, zoomed: Boolean): String? =
    if (zoomed && !hiResUrl.isNullOrBlank()) hiResUrl else previewUrl

/**
 * True only while a zoomed detail image that differs from the preview is still loading, so
 * reloading the preview itself shows no spinner.
 */
internal fun showZoomLoading(zoomed: Boolean, source: String?, previewUrl: String?, loading: Boolean): Boolean =
    zoomed && loading && source != null && source != previewUrl

/** Bitmap target for zoomed detail: 2× viewport, with the longer side capped at [maxSide]. */
internal fun zoomBitmapSize(viewport: IntSize, maxSide: Int = 2560): Size? {
    // Example: for 1080×1920, the longer side doubled is 3840, which exceeds 2560, so scale ≈
    // 0.6667 and the result is 1440×2560. A 600×800 viewport stays at scale 1 and gives 1200×1600.
    if (viewport.width <= 0 || viewport.height <= 0) return null
    val scale = (maxOf(viewport.width, viewport.height) * 2)
        .let { if (it > maxSide) maxSide.toFloat() / it else 1f }
    return Size(
        width = (viewport.width * 2 * scale).toInt().coerceAtLeast(1),
        height = (viewport.height * 2 * scale).toInt().coerceAtLeast(1),
    )
}

internal fun zoomImageRequest(
    context: Context,
    source: String?,
    previewUrl: String?,
    zoomSize: Size? = null,
): ImageRequest {
    // The disk key depends only on the URL, so zoomed and unzoomed loads of the same source share
    // one disk entry.
    val diskKey = ObjectCacheKey.keyFor(source)
    val previewKey = ObjectCacheKey.keyFor(previewUrl)
    val zoomed = zoomSize != null
    // When zoomed with a non-null key, the memory key gets a "#full" suffix, so the larger
    // zoom-sized bitmap is cached apart from the fit-sized one.
    return ImageRequest.Builder(context)
        .data(source)
        .diskCacheKey(diskKey)
        .memoryCacheKey(if (zoomed && diskKey != null) "$diskKey#full" else diskKey)
        .apply {
            // The preview's memory entry is used as the placeholder while the detail image loads,
            // whenever zoomed or loading something other than the preview.
            if (zoomed || source != previewUrl) {
                if (previewKey != null) placeholderMemoryCacheKey(previewKey)
            }
            // Caps the decoded bitmap at zoomBitmapSize's result.
            if (zoomSize != null) size(zoomSize)
        }
        .crossfade(true)
        .build()
}
