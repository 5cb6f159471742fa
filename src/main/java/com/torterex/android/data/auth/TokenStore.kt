/*
 * Contract for reading, saving and clearing an access and refresh token pair.
 */
package com.torterex.android.data.auth

/** Persists auth tokens. */
interface TokenStore {
    fun accessToken(): String?
    fun refreshToken(): String?
    fun save(accessToken: String, refreshToken: String)
    fun clear()
}
