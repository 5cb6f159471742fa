package com.torterex.android.ui.albums

/** Where an album's synced files live. */
enum class StoragePlacement { DEVICE, DEVICE_AND_CLOUD, CLOUD }
