package com.torterex.android.data.image

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ObjectCacheKey {
    // Cache key is the URL without its query string; unparseable URLs are used as-is.
    fun keyFor(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val parsed = url.toHttpUrlOrNull() ?: return url
        // URLs that differ only in their query, such as a.jpg?x=1 and a.jpg?x=2, share one key.
        return parsed.newBuilder()
            .query(null)
            .build()
            .toString()
    }
}
