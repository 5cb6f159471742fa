package com.torterex.android.data.sync

/** What a restore did. */
data class RestoreReport(
    val restored: Int,
    val bytes: Long,
    val needsConsent: Int,
    val outOfSpace: Boolean,
)
