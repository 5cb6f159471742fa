/*
 * Decodes a members payload; an absent members key yields an empty list.
 */
package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MemberListDto(
    val members: List<MemberDto> = emptyList(),
)
