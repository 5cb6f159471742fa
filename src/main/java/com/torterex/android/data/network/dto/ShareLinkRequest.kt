/*
 * Request body for a share link; expiresIn defaults to "168h" when the caller supplies none.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareLinkRequest(
    @SerialName("expires_in") val expiresIn: String = "168h"
)
