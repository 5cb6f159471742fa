package com.torterex.android.data.sync

import android.content.Context
import android.os.Build
import android.provider.MediaStore

/** Reads the MediaStore generation counter; bumps whenever library content changes. Returns 0 below
 *  API 30 (no generation API) or when the read fails. */
object MediaStoreGeneration {
    fun current(context: Context): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any thrown error becomes 0, so callers cannot tell a failed read from an unsupported
            // API level.
            runCatching {
                MediaStore.getGeneration(context, MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }.getOrDefault(0L)
        } else 0L
    }
}
