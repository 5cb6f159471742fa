package com.torterex.android.data.prefs

import com.torterex.android.domain.model.AlbumSortChoice
import kotlinx.coroutines.flow.Flow

/** Read/write access to the persisted album-sort preference. */
interface AlbumSortPreference {
    /** The persisted album-sort choice. */
    val choice: Flow<AlbumSortChoice>

    /**
     * Writes sort and reversed together, replacing any previously stored choice.
     */
    suspend fun setChoice(choice: AlbumSortChoice)
}
