package com.torterex.android.data.media

/** Whether the app currently has read access to device media. */
fun interface MediaAccess {
    /**
     * Answered at call time, since grants can change while the app runs.
     */
    fun hasAccess(): Boolean
}
