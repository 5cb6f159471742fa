/*
 * Serializable request payload carrying a single tag name, which must always be supplied since it
 * has no default.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddTagRequest(
    val name: String
)
