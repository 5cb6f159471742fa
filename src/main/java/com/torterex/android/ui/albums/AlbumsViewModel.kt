/*
 * Builds the Albums screen state by merging server albums, sync links, device albums with their
 * local metadata, upload activity, load status, the avatar and the sort choice into one UiState
 * stream. Device-side flows are first folded into a DeviceInput, which keeps the outer combine at
 * five inputs. refresh fills the access flag, the device album list and the status flags, while a
 * separate coroutine fetches the avatar. Construction starts a refresh, runs the live album source
 * for the view model's lifetime and loads the stored sort choice.
 */
package com.torterex.android.ui.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.prefs.AlbumSortPreference
import com.torterex.android.data.repo.LiveAlbumSource
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.model.AlbumSort
import com.torterex.android.domain.model.AlbumSortChoice
import com.torterex.android.domain.model.DeviceAlbum
import com.torterex.android.domain.model.DeviceAlbumMeta
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.model.SyncUpload
import com.torterex.android.domain.sync.AlbumSyncProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Maps each device album to its upload progress. See [AlbumSyncProgress.resolve] for the
 * per-album rule. Albums for which no progress is resolved are omitted.
 */
internal fun albumSyncProgressByDevice(
    devices: List<DeviceAlbum>,
    modeByDevice: Map<String, SyncMode>,
    uploads: List<SyncUpload>,
    uploadedCounts: Map<String, Int>,
    missingCounts: Map<String, Int> = emptyMap(),
): Map<String, AlbumSyncProgress> {
    // Grouping the uploads once by device album id lets each album look up its own uploads without
    // rescanning the whole list.
    val uploadsByAlbum = uploads.groupBy { it.deviceAlbumId }
    // An album with no link counts as DISABLED, and missing counts default to 0; total is the
    // album's own itemCount. When resolve returns null the album gets no entry, so two albums of
    // which only one resolves yield a one-entry map.
    return devices.mapNotNull { dev ->
        AlbumSyncProgress.resolve(
            mode = modeByDevice[dev.id] ?: SyncMode.DISABLED,
            uploads = uploadsByAlbum[dev.id] ?: emptyList(),
            uploaded = uploadedCounts[dev.id] ?: 0,
            total = dev.itemCount,
            missingCopies = missingCounts[dev.id] ?: 0,
        )?.let { dev.id to it }
    }.toMap()
}

/**
 * live and sortPreference can be passed in; otherwise they are taken from the container.
 */
class AlbumsViewModel(
    private val container: AppContainer,
    private val live: LiveAlbumSource = container.albumLiveSync,
    private val sortPreference: AlbumSortPreference = container.settingsRepository,
) : ViewModel() {
    data class UiState(
        val items: List<AlbumListItem> = emptyList(),
        val loading: Boolean = false,
        val offline: Boolean = false,
        val error: String? = null,
        val avatarUrl: String? = null,
        val deviceAccess: Boolean = false,
        val sort: AlbumSort = AlbumSort.UPDATED,
        val reversed: Boolean = false,
    )

    private data class Status(
        val loading: Boolean = false,
        val offline: Boolean = false,
        val error: String? = null,
    )

    /**
     * Each private flow below is written only by refresh, init or the sort setters, and is read
     * only through state.
     */
    private val status = MutableStateFlow(Status())
    private val avatar = MutableStateFlow<String?>(null)
    private val deviceAlbums = MutableStateFlow<List<DeviceAlbum>>(emptyList())
    private val deviceAccess = MutableStateFlow(false)
    private val sort = MutableStateFlow(AlbumSortChoice())
    /**
     * The upload and missing-copy counts are paired in a nested combine because each combine here
     * takes at most five flows; avatar and sort are paired the same way below.
     */
    private val deviceInput = combine(
        deviceAlbums,
        deviceAccess,
        container.syncRepository.observeAlbumMeta(),
        container.uploadRepository.observeSyncUploads(),
        combine(
            container.syncRepository.observeUploadedCounts(),
            container.syncRepository.observeMissingCopyCounts(),
        ) { uploaded, missing -> uploaded to missing },
    ) { devices, access, meta, uploads, counts ->
        DeviceInput(devices, access, meta, uploads, counts.first, counts.second)
    }

    /**
     * Recomputed whenever any input emits; it stays shared for 5 seconds after the last collector
     * leaves and starts with loading set.
     */
    val state: StateFlow<UiState> = combine(
        container.albumRepository.observeAlbums(),
        container.syncRepository.observeLinks(),
        deviceInput,
        status,
        combine(avatar, sort) { avatarUrl, choice -> avatarUrl to choice },
    ) { serverAlbums, links, input, loadStatus, (avatarUrl, sortChoice) ->
        val deviceAlbums = input.devices.map { album ->
            val meta = input.meta[album.id]
            // A blank display name is ignored, so the device's own name is kept; the cover comes
            // from the metadata when it has one.
            album.copy(
                name = meta?.displayName?.takeIf { it.isNotBlank() } ?: album.name,
                coverUri = meta?.coverUri ?: album.coverUri,
            )
        }
        // If two links share a device album id, associate keeps the later one.
        val linkModes = links.associate { it.deviceAlbumId to SyncMode.from(it.mode) }
        val albumLinks = links.map { link ->
            val meta = input.meta[link.deviceAlbumId]
            // Link names follow the same display-name rule as the device albums, so both show the
            // same title.
            AlbumLink(
                deviceAlbumId = link.deviceAlbumId,
                deviceAlbumName = meta?.displayName?.takeIf { it.isNotBlank() } ?: link.deviceAlbumName,
                serverAlbumId = link.serverAlbumId,
                mode = SyncMode.from(link.mode),
            )
        }
        UiState(
            items = AlbumListBuilder.build(serverAlbums, albumLinks, deviceAlbums, sortChoice, albumSyncProgressByDevice(deviceAlbums, linkModes, input.uploads, input.uploadedCounts, input.missingCounts)),
            loading = loadStatus.loading,
            offline = loadStatus.offline,
            error = loadStatus.error,
            avatarUrl = avatarUrl,
            deviceAccess = input.access,
            sort = sortChoice.sort,
            reversed = sortChoice.reversed,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState(loading = true))

    init {
        refresh()
        viewModelScope.launch { live.run() }
        // Only the first stored value is read; later preference changes are not observed here.
        viewModelScope.launch { sort.value = sortPreference.choice.first() }
    }

    fun setSort(value: AlbumSort) = updateSort { it.copy(sort = value) }
    fun setReversed(reversed: Boolean) = updateSort { it.copy(reversed = reversed) }

    /**
     * The in-memory choice changes at once, so the list re-sorts immediately, and saving runs in
     * its own coroutine.
     */
    private fun updateSort(transform: (AlbumSortChoice) -> AlbumSortChoice) {
        val next = transform(sort.value)
        sort.value = next
        viewModelScope.launch { sortPreference.setChoice(next) }
    }

    fun refresh() {
        viewModelScope.launch {
            // Any earlier error is cleared when a new load starts.
            status.update { it.copy(loading = true, error = null) }
            val access = container.mediaAccess.hasAccess()
            deviceAccess.value = access
            // Without media access the device album list is emptied.
            deviceAlbums.value = if (access) container.syncRepository.deviceAlbums() else emptyList()
            // A false result marks the state offline and sets the cached-data message. The device
            // albums have already been updated at this point.
            val loaded = container.albumRepository.refresh()
            status.update {
                it.copy(
                    loading = false,
                    offline = !loaded,
                    error = if (loaded) null else "Нет сети — показаны кэшированные данные",
                )
            }
        }
        // The avatar fetch runs separately from the load. A failure is swallowed by runCatching
        // and leaves the previous avatar in place.
        viewModelScope.launch {
            runCatching { container.api.me() }.onSuccess { user ->
                avatar.value = container.apiClient.objectUrls.resolve(user.avatarUrl)
            }
        }
    }

    /**
     * container.logout runs before onDone is called.
     */
    fun logout(onDone: () -> Unit) {
        container.logout()
        onDone()
    }

    private data class DeviceInput(
        val devices: List<DeviceAlbum>,
        val access: Boolean,
        val meta: Map<String, DeviceAlbumMeta>,
        val uploads: List<SyncUpload>,
        val uploadedCounts: Map<String, Int>,
        val missingCounts: Map<String, Int>,
    )
}
