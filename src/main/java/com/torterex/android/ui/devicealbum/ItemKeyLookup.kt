package com.torterex.android.ui.devicealbum

// Maps a list index to the key of the item at that index.
internal fun <T> itemKeyLookup(
    key: Function1<T, Any>,
    items: List<T>
): Function1<Int, Any> = { index -> key(items[index]) }
