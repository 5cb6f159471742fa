package com.torterex.android.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wraps a created share link under `share_link`. */
@Serializable
data class ShareLinkEnvelopeDto(
    @SerialName("share_link") val shareLink: ShareLinkDto,
)
