package com.torterex.android.ui.devicealbum

// Maps a list index to the content type of the item at that index.
internal fun <T> itemContentTypeLookup(
    contentType: Function1<T, Any?>,
    items: List<T>
): Function1<Int, Any?> = { index -> contentType(items[index]) }
