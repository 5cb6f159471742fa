/*
 * SettingsRepository keeps user settings in one Preferences DataStore file and exposes two flows
 * mapped from the same data stream: server settings as SettingsState and the album-sort choice.
 * Each setter writes through its own edit transaction, and every collector of either flow sees the
 * new values after that edit completes.
 */
package com.torterex.android.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.torterex.android.domain.model.AlbumSort
import com.torterex.android.domain.model.AlbumSortChoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives one DataStore per process for this file name, which DataStore
 * requires.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "galo_settings")

/**
 * User-configured values kept in Preferences DataStore.
 */
class SettingsRepository(context: Context) : AlbumSortPreference {
    // Using applicationContext keeps a passed Activity from being retained.
    private val dataStore: DataStore<Preferences> =
        context.applicationContext.settingsDataStore

    // Missing keys read as an empty base URL and false flags, and this flow re-emits on any key
    // change, album sort included.
    val flow: Flow<SettingsState> = dataStore.data.map { preferences ->
        SettingsState(
            baseUrl = preferences[KEY_BASE_URL] ?: "",
            insecureAllowed = preferences[KEY_INSECURE] ?: false,
            wifiOnlyUploads = preferences[KEY_WIFI_ONLY] ?: false,
        )
    }

    /** The stored sort key is resolved through `AlbumSort.from`; an absent
     * reversed flag reads as `false`. */
    override val choice: Flow<AlbumSortChoice> = dataStore.data.map { preferences ->
        AlbumSortChoice(
            sort = AlbumSort.from(preferences[KEY_ALBUM_SORT]),
            reversed = preferences[KEY_ALBUM_SORT_REVERSED] ?: false,
        )
    }

    suspend fun setBaseUrl(url: String) {
        // Input is trimmed first, so "  host  " is stored as "host".
        dataStore.edit { it[KEY_BASE_URL] = url.trim() }
    }

    suspend fun setInsecureAllowed(allowed: Boolean) {
        dataStore.edit { it[KEY_INSECURE] = allowed }
    }

    suspend fun setWifiOnlyUploads(enabled: Boolean) {
        dataStore.edit { it[KEY_WIFI_ONLY] = enabled }
    }

    override suspend fun setChoice(choice: AlbumSortChoice) {
        // Writing both keys in one edit means the choice flow never sees a new sort paired with an
        // old reversed flag.
        dataStore.edit {
            // The enum constant name is stored, so renaming a constant changes what AlbumSort.from
            // receives.
            it[KEY_ALBUM_SORT] = choice.sort.name
            it[KEY_ALBUM_SORT_REVERSED] = choice.reversed
        }
    }

    /** Removes the base URL and insecure-transport settings only. */
    suspend fun clear() {
        // Afterwards flow reports insecureAllowed as false.
        dataStore.edit {
            // The Wi-Fi-only and album-sort keys are left as they are.
            it.remove(KEY_BASE_URL)
            it.remove(KEY_INSECURE)
        }
    }

    // These strings are the stored key names, and renaming one leaves existing values unreadable.
    private companion object {
        val KEY_BASE_URL = stringPreferencesKey("base_url")
        val KEY_INSECURE = booleanPreferencesKey("insecure_allowed")
        val KEY_WIFI_ONLY = booleanPreferencesKey("wifi_only_uploads")
        val KEY_ALBUM_SORT = stringPreferencesKey("album_sort")
        val KEY_ALBUM_SORT_REVERSED = booleanPreferencesKey("album_sort_reversed")
    }
}
