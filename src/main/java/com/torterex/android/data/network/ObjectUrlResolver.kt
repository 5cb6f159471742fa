package com.torterex.android.data.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Resolves backend-relative object URLs to absolute ones using the **current** base URL:
 *
 *  - already-absolute (has a scheme) → returned unchanged;
 *  - relative → resolved against the configured base URL via OkHttp's [okhttp3.HttpUrl];
 *  - blank input → null.
 */
class ObjectUrlResolver(private val baseUrlProvider: () -> String) {

    fun resolve(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Absolute (has a scheme) — nothing to do.
        if (raw.toHttpUrlOrNull() != null) return raw
        // The base is read on every call, so a changed base URL applies at once.
        val base = baseUrlProvider().trim()
        if (base.isEmpty()) return raw
        // Without a usable base, the relative input is returned unchanged rather than null.
        val baseHttp = base.toHttpUrlOrNull() ?: return raw
        return baseHttp.resolve(raw)?.toString() ?: raw
    }
}
