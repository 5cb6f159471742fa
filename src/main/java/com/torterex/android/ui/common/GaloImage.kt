package com.torterex.android.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.torterex.android.data.image.ObjectCacheKey

/**
 * Loads an image through Coil. The key from [ObjectCacheKey] is used as both
 * the memory and the disk cache key, so URLs that map to the same key share
 * one cache entry.
 */
@Composable
fun GaloAsyncImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    // A missing or blank URL renders a neutral surface instead of an image.
    if (url.isNullOrBlank()) {
        // Unlike Placeholder, this adds no size, so the caller's modifier alone decides how large
        // the surface is.
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
        return
    }
    val context = LocalContext.current
    // The request is rebuilt only when url changes. The context is captured with it, so a new
    // context alone does not rebuild the request.
    val request = remember(url) {
        // The same key is used for memory and disk, so a memory miss can still hit the disk entry
        // under that key.
        val key = ObjectCacheKey.keyFor(url)
        ImageRequest.Builder(context)
            .data(url)
            .memoryCacheKey(key)
            .diskCacheKey(key)
            .crossfade(true)
            .build()
    }
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = scale,
    )
}

/** Neutral placeholder filling the available space. */
@Composable
fun Placeholder(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant))
}
