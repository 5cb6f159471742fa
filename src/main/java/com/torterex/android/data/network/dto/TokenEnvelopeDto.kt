package com.torterex.android.data.network.dto

import kotlinx.serialization.Serializable

/** Sobre que envuelve los tokens de autenticación bajo la clave `tokens`. */
@Serializable
data class TokenEnvelopeDto(
    val tokens: AuthTokensDto = AuthTokensDto(),
)
