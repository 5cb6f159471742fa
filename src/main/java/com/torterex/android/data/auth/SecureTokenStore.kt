package com.torterex.android.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/** Tokens are encrypted with a Keystore master key via EncryptedSharedPreferences — never in plain prefs. */
class SecureTokenStore(context: Context) : TokenStore {

    // Lazy so constructing the store never touches the Keystore — the backing file is only
    // opened when a token is actually read or written.
    private val prefs: SharedPreferences by lazy {
        // getOrCreate reuses the same Keystore alias, so tokens saved earlier stay readable across
        // launches.
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // Keys use deterministic AES256_SIV so lookups by name work; values use AES256_GCM.
        EncryptedSharedPreferences.create(
            FILE_NAME,
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun accessToken(): String? = prefs.getString(KEY_ACCESS, null)
    override fun refreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    override fun save(accessToken: String, refreshToken: String) {
        // Both keys go into one edit; apply writes to disk asynchronously.
        prefs.edit().putString(KEY_ACCESS, accessToken).putString(KEY_REFRESH, refreshToken).apply()
    }

    override fun clear() {
        // Removes every entry in the file.
        prefs.edit().clear().apply()
    }

    private companion object {
        /**
         * Renaming the file or keys leaves saved tokens unread, signing the user out.
         */
        const val FILE_NAME = "galo_session"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
