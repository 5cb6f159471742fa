package com.torterex.android.ui.viewer

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torterex.android.ui.common.GaloAsyncImage

const val TAG_VIDEO_PLAYER = "video_player"
const val TAG_VIDEO_POSTER = "video_poster"

/**
 * The platform VideoView with its MediaController. Nothing plays on its own, so a video on a
 * neighbouring page stays silent: the poster with a play mark covers the view until it is tapped.
 */
@Composable
fun VideoPlayer(url: String, posterUrl: String?, modifier: Modifier = Modifier) {
    var playing by remember(url) { mutableStateOf(false) }
    val context = LocalContext.current
    // The controller anchors itself to the view's parent once attached.
    val videoView = remember(context) { VideoView(context).apply { setMediaController(MediaController(context)) } }
    Box(modifier.testTag(TAG_VIDEO_PLAYER), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { videoView },
            // The URI is set only when it changes, so recomposition doesn't restart playback.
            update = { view ->
                if (view.tag != url) {
                    view.tag = url
                    view.setVideoURI(Uri.parse(url))
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        if (!playing) {
            Box(
                Modifier.fillMaxSize().testTag(TAG_VIDEO_POSTER).clickable {
                    videoView.start()
                    playing = true
                },
                contentAlignment = Alignment.Center,
            ) {
                GaloAsyncImage(posterUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), scale = ContentScale.Fit)
                Icon(Icons.Filled.PlayArrow, contentDescription = "Воспроизвести", tint = Color.White, modifier = Modifier.size(64.dp))
            }
        }
    }
}
