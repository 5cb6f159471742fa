package com.torterex.android.data.prefs

/** Current settings snapshot. */
data class SettingsState(
    val baseUrl: String,
    val insecureAllowed: Boolean,
    val wifiOnlyUploads: Boolean,
)
