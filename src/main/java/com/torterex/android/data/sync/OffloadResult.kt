package com.torterex.android.data.sync

import android.net.Uri

sealed interface OffloadResult {
    data object Done : OffloadResult

    /** Write consent is needed for these items before the caller re-invokes. */
    data class NeedsWriteConsent(val uris: List<Uri>) : OffloadResult

    /**
     * Delete consent is needed for these items before the caller re-invokes.
     */
    data class NeedsDeleteConsent(val uris: List<Uri>) : OffloadResult

    /** Some candidate couldn't be verified against the server. */
    data object NotOnServer : OffloadResult

    data object Failed : OffloadResult
}
