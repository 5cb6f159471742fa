/*
 * Wraps one page of items together with an optional cursor string for the next page.
 */
package com.torterex.android.domain.model

data class Page<T>(
    val items: List<T>,
    val nextCursor: String?
)
