package com.torterex.android.data.prefs

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept top level: two DataStores opened on one file throw at runtime.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "galo_settings")
