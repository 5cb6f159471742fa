package com.torterex.android.ui.devicealbum

import android.content.IntentSender
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.mapper.toDomain
import com.torterex.android.data.network.dto.PhotoInfoPrefsDto
import com.torterex.android.data.sync.OffloadResult
import com.torterex.android.data.sync.RestoreManager
import com.torterex.android.data.sync.RetargetResult
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.DeviceAlbumMeta
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.Photo
import com.torterex.android.domain.model.SyncMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DeviceAlbumViewModel(
    private val container: AppContainer,
    internal val deviceAlbumId: String,
) : ViewModel() {

    /**
     * What was read from the device: album title and media items.
     */
    private data class Local(val name: String = "", val items: List<DeviceMedia> = emptyList())

    data class UiState(
        val name: String = "",
        val items: List<DeviceMedia> = emptyList(),
        val mode: SyncMode = SyncMode.DISABLED,
        val serverAlbumId: String? = null,
        val serverAlbums: List<Album> = emptyList(),
        val awaitingFree: Int = 0,
        val previewCount: Int = 0,
        val serverPhotoByMediaId: Map<Long, String> = emptyMap(),
        val transferredMediaIds: Set<Long> = emptySet(),
        val orphanedMediaIds: Set<Long> = emptySet(),
    )

    private val local = MutableStateFlow(Local())
    /** Mode chosen but not yet linked. */
    private val pendingMode = MutableStateFlow<SyncMode?>(null)

    /** The caller's role on the linked server album, or "" when there is none. */
    private val _role = MutableStateFlow("")
    val role: StateFlow<String> = _role.asStateFlow()

    /** The caller's stored metadata-panel prefs. */
    private val _preferences = MutableStateFlow<PhotoInfoPrefsDto?>(null)
    val preferences: StateFlow<PhotoInfoPrefsDto?> = _preferences.asStateFlow()

    /** One-shot user-facing notice. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    fun dismissNotice() { _notice.value = null }

    val state: StateFlow<UiState> = combine(
        container.albumRepository.observeAlbums(),
        container.syncRepository.observeLinks(),
        container.syncRepository.observeAssets(deviceAlbumId),
        local,
        pendingMode,
    ) { albums, links, assets, l, pending ->
        val link = links.firstOrNull { it.deviceAlbumId == deviceAlbumId }
        // A stored link's mode wins over the pending choice, so the pending value only shows while
        // no link exists for this device album; with neither, the mode is DISABLED.
        val mode = link?.let { SyncMode.from(it.mode) } ?: pending ?: SyncMode.DISABLED
        UiState(
            name = l.name,
            items = l.items,
            mode = mode,
            serverAlbumId = link?.serverAlbumId?.takeIf { it.isNotBlank() },
            serverAlbums = albums,
            awaitingFree = assets.count { it.state == "AWAITING_FREE" },
            previewCount = assets.count { it.state == "PREVIEW" },
            serverPhotoByMediaId = serverOriginalsByMediaId(assets),
            transferredMediaIds = serverOriginalsByMediaId(assets).keys,
            orphanedMediaIds = orphanedMediaIds(assets),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    init { load() }

    /** This device album's entry in the per-album metadata, null when there is none. */
    val albumMeta: StateFlow<DeviceAlbumMeta?> =
        container.syncRepository.observeAlbumMeta()
            .map { it[deviceAlbumId] }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun load() {
        viewModelScope.launch {
            // A failed read shows an empty album rather than an error.
            val items = runCatching { container.syncRepository.deviceItems(deviceAlbumId) }
                .getOrElse { emptyList() }
            // Title order: the first item's album name, then the device album listing, then a
            // fixed default; a failed or blank lookup falls through.
            val name = items.firstOrNull()?.albumName?.takeIf { it.isNotBlank() }
                ?: runCatching {
                    container.syncRepository.deviceAlbums()
                        .firstOrNull { it.id == deviceAlbumId }?.name?.takeIf { it.isNotBlank() }
                }.getOrNull()
                ?: "Альбом"
            local.value = Local(name, items)
        }
        // Keep the server albums list fresh.
        viewModelScope.launch { runCatching { container.albumRepository.refresh() } }
        viewModelScope.launch { refreshRole() }
        viewModelScope.launch {
            runCatching { container.api.meEnvelope().preferences?.photoInfo }
                .getOrNull()?.let { _preferences.value = it }
        }
        viewModelScope.launch { container.syncCheck.checkGallery(deviceAlbumId) }
    }

    /** The caller's role on the linked server album from the album endpoint;
     *  "" when unlinked or on a failure. */
    private suspend fun refreshRole() {
        val serverId = container.syncRepository.currentLink(deviceAlbumId)?.serverAlbumId
        if (serverId.isNullOrBlank()) {
            _role.value = ""
            return
        }
        _role.value = runCatching { container.api.albumEnvelope(serverId).role }
            .getOrNull().orEmpty()
    }

    // ---- shared-album management (the linked server album) ----

    /** Rename the linked server album. */
    fun renameServerAlbum(title: String) {
        // No-op when unlinked or when the title is blank after trimming.
        val albumId = state.value.serverAlbumId ?: return
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                container.api.updateAlbum(albumId, title = trimmed)
                // Re-fetches the album so cached data shows the change; any failure is swallowed.
                container.albumRepository.loadAlbum(albumId)
            }
        }
    }

    /** Set one of the linked album's photos as its cover. */
    fun setServerCover(photoId: String) {
        val albumId = state.value.serverAlbumId ?: return
        viewModelScope.launch {
            runCatching {
                container.api.updateAlbum(albumId, coverPhotoId = photoId)
                container.albumRepository.loadAlbum(albumId)
            }
        }
    }

    /** Reset the linked album's cover to the automatic one. */
    fun resetServerCover() {
        val albumId = state.value.serverAlbumId ?: return
        viewModelScope.launch {
            runCatching {
                container.api.updateAlbum(albumId, clearCover = true)
                container.albumRepository.loadAlbum(albumId)
            }
        }
    }

    /** Delete the linked server album; on success drops the local link and
     *  calls back. */
    fun deleteServerAlbum(onDeleted: () -> Unit) {
        val albumId = state.value.serverAlbumId ?: return
        viewModelScope.launch {
            // The local link is removed only after the server delete succeeds.
            if (runCatching { container.api.deleteAlbum(albumId) }.isSuccess) {
                unlink()
                onDeleted()
            }
        }
    }

    /** The linked album's photos as domain photos; empty when unlinked or on
     *  a failure. */
    suspend fun serverAlbumPhotos(): List<Photo> {
        val albumId = state.value.serverAlbumId ?: return emptyList()
        // Takes the current snapshot of the flow, not further updates.
        return runCatching { container.photoRepository.observePhotos(albumId).first() }
            .getOrElse { emptyList() }
    }

    // ---- photo info + actions on a transferred server copy ----

    /** One server photo mapped to a domain [Photo]; null on a failure. */
    suspend fun serverPhoto(photoId: String): Photo? =
        runCatching { container.api.photo(photoId) }.getOrNull()
            ?.let { it.toDomain(container.apiClient.objectUrls) }

    /** Tag-name suggestions for [query]. Empty on any failure. */
    suspend fun tagSuggestions(query: String): List<String> =
        runCatching { container.api.tags(query).map { tag -> tag.name } }
            .getOrElse { emptyList() }

    /** Delete the server copy and drop it from the cached collections. */
    fun deleteServerPhoto(photoId: String) {
        viewModelScope.launch {
            // The cached copy is removed only after the server accepts the delete.
            if (runCatching { container.api.deletePhoto(photoId) }.isSuccess) {
                container.photoRepository.remove(photoId)
            }
        }
    }

    /** Attach a tag to a server copy, then store the returned copy. */
    fun addServerTag(photoId: String, name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            runCatching { container.api.addTag(photoId, trimmed) }
                .onSuccess { copy -> container.photoRepository.upsert(copy) }
        }
    }

    /** Detach a tag (by display name) from a server copy. */
    fun removeServerTag(photoId: String, tagName: String) {
        viewModelScope.launch {
            // The tag id comes from a fresh server copy, matched ignoring case; no match or a
            // failed fetch does nothing.
            val tagId = runCatching { container.api.photo(photoId).tags }
                .getOrDefault(emptyList())
                .firstOrNull { it.name.equals(tagName, ignoreCase = true) }?.id ?: return@launch
            runCatching { container.api.removeTag(photoId, tagId) }
                .onSuccess { copy -> container.photoRepository.upsert(copy) }
        }
    }

    fun renameAlbum(name: String) {
        viewModelScope.launch { container.syncRepository.setAlbumName(deviceAlbumId, name) }
    }

    fun setCover(uri: String?) {
        viewModelScope.launch {
            container.syncRepository.setAlbumCover(deviceAlbumId, uri)
        }
    }

    /** Delete the album's files from the device. When the system asks for
     *  consent it goes through [onConsent]; otherwise the album is forgotten
     *  right away. */
    fun deleteAlbum(onConsent: (IntentSender) -> Unit) {
        viewModelScope.launch {
            val uris = container.syncRepository.deviceItemUris(deviceAlbumId)
            // With no files on the device there is nothing to ask consent for, so the album is
            // forgotten at once.
            if (uris.isEmpty()) {
                finishDeleteAlbum()
                return@launch
            }
            val consent = container.syncRepository.deleteConsent(uris)
            // A null consent means no system dialog is needed.
            if (consent != null) onConsent(consent) else finishDeleteAlbum()
        }
    }

    /** The delete ended (done or denied): re-read the album and forget it
     *  when nothing is left. */
    fun refreshAfterDelete() {
        viewModelScope.launch {
            load()
            // Read afresh: load() only launches its read, so local still holds the items from
            // before the delete.
            val left = runCatching { container.syncRepository.deviceItems(deviceAlbumId) }.getOrNull()
            if (left?.isEmpty() == true) {
                container.syncRepository.forgetAlbum(deviceAlbumId)
            }
        }
    }

    private suspend fun finishDeleteAlbum() {
        container.syncRepository.forgetAlbum(deviceAlbumId)
        load()
    }

    /** Setting the mode starts (or stops) syncing. Disabling unlinks; any other
     *  mode links with the current target, if any. */
    fun setMode(mode: SyncMode) {
        pendingMode.value = mode
        if (mode == SyncMode.DISABLED) {
            // pendingMode stays DISABLED, so the UI shows the mode as disabled once the link is
            // gone.
            viewModelScope.launch { container.syncRepository.unlink(deviceAlbumId) }
            return
        }
        viewModelScope.launch {
            // Prefers the collected state's server id, then the stored link's; "" still links so
            // the mode is recorded, but nothing is reconciled.
            val target = state.value.serverAlbumId
                ?: container.syncRepository.currentLink(deviceAlbumId)?.serverAlbumId.orEmpty()
            container.syncRepository.link(deviceAlbumId, local.value.name, target, mode)
            refreshRole()
            // Sync now when there is a target.
            if (target.isNotBlank()) reconcileNow()
        }
    }

    /** Picked a server album: link it with the chosen-or-current mode through
     *  the sync coordinator; a refusal or stranded copies show in [notice]. */
    fun setTarget(serverAlbumId: String) {
        viewModelScope.launch {
            // A mode picked before linking takes precedence over the current one.
            val mode = pendingMode.value ?: state.value.mode
            when (val outcome = container.syncCoordinator.retarget(
                deviceAlbumId, local.value.name, serverAlbumId, mode,
            )) {
                is RetargetResult.Linked -> {
                    refreshRole()
                    // Linked, but some items have no server copy in the new target; only a
                    // positive count is shown.
                    if (outcome.strandedCopies > 0) {
                        _notice.value =
                            "Фото без серверной копии: ${outcome.strandedCopies}."
                    }
                }
                is RetargetResult.Refused -> _notice.value = outcome.reason
            }
        }
    }

    /** Create a new server album, then link it the way [setTarget] does. */
    fun createAlbum(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            // A failed create ends silently, with nothing linked.
            val created = runCatching { container.api.createAlbum(trimmed) }.getOrNull() ?: return@launch
            // Refreshes so the new album appears in serverAlbums.
            runCatching { container.albumRepository.refresh() }
            val mode = pendingMode.value ?: state.value.mode
            when (val outcome = container.syncCoordinator.retarget(
                deviceAlbumId, local.value.name, created.id, mode,
            )) {
                is RetargetResult.Linked -> refreshRole()
                is RetargetResult.Refused -> _notice.value = outcome.reason
            }
        }
    }

    /** Reconcile this album now through the sync coordinator; failures are
     *  ignored. */
    private suspend fun reconcileNow() {
        runCatching { container.syncCoordinator.reconcile(deviceAlbumId) }
    }

    /** "Освободить место": offload the AWAITING_FREE originals, checked against
     *  the linked album's server checksums; files that need the user's consent
     *  go through [onNeedsConsent]. */
    fun freeSpace(onNeedsConsent: (IntentSender) -> Unit) {
        viewModelScope.launch {
            val serverId = container.syncRepository.currentLink(deviceAlbumId)
                ?.serverAlbumId?.takeIf { it.isNotBlank() }
            // Without a linked server album the offload is checked against an empty checksum set.
            val checksums = if (serverId == null) {
                emptySet()
            } else {
                runCatching { container.syncRemote.serverChecksums(serverId) }.getOrNull()
                    ?.values?.toSet() ?: emptySet()
            }
            val writeUris = mutableListOf<Uri>()
            val deleteUris = mutableListOf<Uri>()
            for (asset in container.syncRepository.assets(deviceAlbumId)
                .filter { it.state == "AWAITING_FREE" }) {
                when (val result = runCatching {
                    container.offloadManager.offload(asset, checksums)
                }.getOrNull()) {
                    // A thrown offload (null), a finished one and one the server lacks need
                    // nothing more; only the consent results are collected.
                    null, OffloadResult.Done, OffloadResult.Failed, OffloadResult.NotOnServer -> Unit
                    is OffloadResult.NeedsWriteConsent -> writeUris += result.uris
                    is OffloadResult.NeedsDeleteConsent -> deleteUris += result.uris
                }
            }
            // Only one system dialog is raised per call. When any write consent is needed, the
            // delete batch gathered in this pass is not requested here.
            val consent = container.offloadManager.writeConsent(writeUris)
                ?: container.offloadManager.deleteConsent(deleteUris)
            if (consent != null) onNeedsConsent(consent)
        }
    }

    /** "Вернуть оригиналы": restore the originals picked by
     *  [RestoreManager.restoreTargets]. */
    fun restoreOriginals() {
        viewModelScope.launch {
            val targets = RestoreManager.restoreTargets(
                container.syncRepository.assets(deviceAlbumId),
            )
            // Skips the restore call when nothing qualifies.
            if (targets.isNotEmpty()) container.restoreManager.restore(targets)
        }
    }

    /** Delete an orphaned item from the phone. When the system asks for
     *  consent the item is remembered for [refreshAfterOrphanDelete]. */
    fun deleteOrphanedFromDevice(mediaStoreId: Long, onConsent: (IntentSender) -> Unit) {
        viewModelScope.launch {
            val asset = container.syncRepository.assets(deviceAlbumId)
                .firstOrNull { it.mediaStoreId == mediaStoreId } ?: return@launch
            val uri = Uri.parse(asset.uri)
            val consent = container.syncRepository.deleteConsent(listOf(uri))
            if (consent != null) {
                // The dialog result comes back through a separate call, so the key and id are kept
                // until then.
                pendingOrphanDelete = asset.assetKey to mediaStoreId
                onConsent(consent)
            } else {
                // No consent needed: delete right away.
                container.syncRepository.removeDeviceAsset(asset.assetKey, uri)
                load()
            }
        }
    }

    /**
     * Holds (assetKey, mediaStoreId) for the one orphan delete awaiting its system dialog; a
     * second request before the dialog ends replaces it.
     */
    private var pendingOrphanDelete: Pair<String, Long>? = null

    /** The orphan delete's system dialog ended (done or denied): retire the
     *  record only when the phone copy is really gone. */
    fun refreshAfterOrphanDelete() {
        val pending = pendingOrphanDelete ?: return
        viewModelScope.launch {
            // Cleared before the check so a repeated callback does not act on the same record
            // twice.
            pendingOrphanDelete = null
            val stillOnPhone = runCatching { container.syncRepository.deviceItems(deviceAlbumId) }
                .getOrElse { emptyList() }
                .any { it.id == pending.second }
            // The asset record is dropped only when the media id no longer appears among the
            // album's device items.
            if (!stillOnPhone) container.syncRepository.deleteAsset(pending.first)
            load()
        }
    }

    /** Unlink without deleting files. */
    fun unlink() {
        // As after setMode(DISABLED): the UI shows sync as off once the link is gone.
        pendingMode.value = SyncMode.DISABLED
        viewModelScope.launch { container.syncRepository.unlink(deviceAlbumId) }
    }

    /** The server original for this device item when it was transferred: the
     *  resolved URL plus the server's width and height; null otherwise or on a
     *  failure. */
    suspend fun originalSource(mediaStoreId: Long): OriginalSource? {
        // Only transferred items have a server photo id.
        val serverPhotoId = state.value.serverPhotoByMediaId[mediaStoreId] ?: return null
        val photo = runCatching { container.api.photo(serverPhotoId) }.getOrNull() ?: return null
        // A null resolved URL yields no source at all.
        return OriginalSource(
            url = container.apiClient.objectUrls.resolve(photo.originalUrl ?: photo.downloadUrl)
                ?: return null,
            width = photo.width,
            height = photo.height,
        )
    }
}

/** 状态为 PREVIEW 且有 serverPhotoId 的媒体:mediaStoreId → serverPhotoId 的映射。 */
internal fun serverOriginalsByMediaId(assets: List<DeviceAssetEntity>): Map<Long, String> =
    assets
        .filter { it.state == "PREVIEW" && it.serverPhotoId != null }
        .associate { it.mediaStoreId to it.serverPhotoId!! }

/** 状态为 ORPHANED 的媒体 mediaStoreId 集合。 */
internal fun orphanedMediaIds(assets: List<DeviceAssetEntity>): Set<Long> =
    assets
        .filter { it.state == "ORPHANED" }
        .map { it.mediaStoreId }
        .toSet()
