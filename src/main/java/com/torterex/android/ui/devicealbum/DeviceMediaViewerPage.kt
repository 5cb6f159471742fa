package com.torterex.android.ui.devicealbum

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.MediaKind
import com.torterex.android.ui.viewer.VideoPlayer
import com.torterex.android.ui.viewer.ZoomableImage

/**
 * One page of [DeviceViewerScreen]: the phone's file, zoomable. For an item whose original went to
 * the server (the phone keeps a preview), zooming in loads that original at the server's size. A
 * video plays from the phone, its first frame as the poster.
 */
@Composable
internal fun DeviceMediaViewerPage(
    item: DeviceMedia,
    onZoomChanged: (Boolean) -> Unit,
    originalSourceProvider: suspend (Long) -> OriginalSource?,
) {
    if (item.kind == MediaKind.VIDEO) {
        VideoPlayer(url = item.uri, posterUrl = item.uri, modifier = Modifier.fillMaxSize())
        return
    }
    // Asked once per item; null (no server original, or a failure) keeps the phone's file alone.
    val original by produceState<OriginalSource?>(null, item.id) {
        value = originalSourceProvider(item.id)
    }
    ZoomableImage(
        previewUrl = item.uri,
        hiResUrl = original?.url,
        contentDescription = item.displayName,
        naturalWidth = original?.width ?: item.width,
        naturalHeight = original?.height ?: item.height,
        onZoomChanged = onZoomChanged,
        modifier = Modifier.fillMaxSize(),
    )
}
