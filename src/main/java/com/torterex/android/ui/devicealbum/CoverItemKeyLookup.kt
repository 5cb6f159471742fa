package com.torterex.android.ui.devicealbum

// Maps a grid index to the key of the item at that index.
internal fun <T> coverItemKeyLookup(
    key: (T) -> Any,
    items: List<T>
): (Int) -> Any = { index -> key(items[index]) }
