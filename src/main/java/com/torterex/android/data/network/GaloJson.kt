package com.torterex.android.data.network

import kotlinx.serialization.json.Json

/**
 * Shared Json configuration for wire parsing:
 *
 * - `ignoreUnknownKeys` — extra response fields don't break deserialization.
 * - `explicitNulls = false` — null fields are omitted on encode.
 * - `encodeDefaults = true` — properties at their declared default are still encoded.
 */
internal val galoJson = Json {
    ignoreUnknownKeys = true
    // When decoding, this also lets an absent nullable field read as null instead of failing.
    explicitNulls = false
    encodeDefaults = true
}
