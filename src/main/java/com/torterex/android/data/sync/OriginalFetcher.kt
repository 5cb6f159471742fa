package com.torterex.android.data.sync

/**
 * Fetches an archived photo's bytes by photo id.
 */
interface OriginalFetcher {
    /**
     * Returns the whole photo in memory as one byte array, or null when it can't be had.
     */
    suspend fun fetch(photoId: String): ByteArray?
}
