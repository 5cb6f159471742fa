/*
 * TokenStore that keeps both tokens in volatile fields, so any thread reads the latest write, and
 * loses everything when the process ends.
 */
package com.torterex.android.data.auth

/** Non-persistent token store. */
class InMemoryTokenStore : TokenStore {
    @Volatile private var access: String? = null
    @Volatile private var refresh: String? = null

    override fun accessToken(): String? = access
    override fun refreshToken(): String? = refresh
    override fun save(accessToken: String, refreshToken: String) {
        access = accessToken
        refresh = refreshToken
    }
    override fun clear() {
        access = null
        refresh = null
    }
}
