/*
 * Declares a single suspending run method for an album source.
 */
package com.torterex.android.data.repo

interface LiveAlbumSource {
    suspend fun run()
}
