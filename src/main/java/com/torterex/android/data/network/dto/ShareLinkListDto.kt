/*
 * Holds decoded share links; a missing "share_links" key decodes to an empty list.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareLinkListDto(
    @SerialName("share_links") val shareLinks: List<ShareLinkDto> = emptyList()
)
