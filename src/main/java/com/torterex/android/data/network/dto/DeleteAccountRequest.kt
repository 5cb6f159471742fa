package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

/** Account deletion body: the password confirms it. */
@Serializable
data class DeleteAccountRequest(
    val password: String,
)
