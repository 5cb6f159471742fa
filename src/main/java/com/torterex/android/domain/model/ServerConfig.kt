/*
 * Pairs a base URL with the Boolean insecureAllowed as one immutable value.
 */
package com.torterex.android.domain.model

data class ServerConfig(
    val baseUrl: String,
    val insecureAllowed: Boolean,
)
