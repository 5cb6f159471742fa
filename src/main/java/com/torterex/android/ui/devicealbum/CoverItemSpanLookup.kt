package com.torterex.android.ui.devicealbum

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
internal fun <T> coverItemSpanLookup(
    span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    items: List<T>
): LazyGridItemSpanScope.(Int) -> GridItemSpan = { index -> span(items[index]) }
