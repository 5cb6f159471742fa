package com.torterex.android.domain.model

/** A tag on a photo, as the server names it. */
data class Tag(
    val id: String,
    val name: String,
)
