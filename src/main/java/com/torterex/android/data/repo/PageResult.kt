/*
 * Holds the cursor for the next page and whether the load was online.
 */
package com.torterex.android.data.repo

data class PageResult(val nextCursor: String?, val online: Boolean)
