package com.torterex.android.data.sync

import com.torterex.android.data.repo.SyncRepository
import com.torterex.android.domain.model.LocalAssetState
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.sync.GallerySyncPolicy

/**
 * The sync check for device vs server.
 *
 * One sweep per gallery fixes the gallery's local wiring ([RestoreManager])
 * and then reconciles device vs server ([SyncCoordinator]). The restore
 * runs after any index recovery. Failures of recovery, asset loading,
 * restore and reconcile are swallowed, so a pass only does less.
 */
class SyncCheck(
    private val repository: SyncRepository,
    private val recovery: SyncRecovery,
    private val restoreManager: RestoreManager,
    private val coordinator: SyncCoordinator,
) {
    suspend fun checkGallery(deviceAlbumId: String, recoverIndex: Boolean = false) {
        // Optionally recover the index before the local assets are judged.
        if (recoverIndex) runCatching { recovery.recover(deviceAlbumId) }
        // This lookup is not wrapped, so its failure leaves checkGallery, and in checkAll the
        // remaining galleries are then skipped.
        val link = repository.currentLink(deviceAlbumId)
        // A gallery with no link is judged as DISABLED.
        val mode = link?.let { SyncMode.from(it.mode) } ?: SyncMode.DISABLED

        // A failed load counts as no assets, so restore is skipped but reconcile still runs.
        val localFixes = runCatching { repository.assets(deviceAlbumId) }
            .getOrDefault(emptyList())
            .filter {
                GallerySyncPolicy.decide(mode, LocalAssetState.from(it.state), it.serverPhotoId != null) ==
                    GallerySyncPolicy.LocalFix.RESTORE
            }
        if (localFixes.isNotEmpty()) runCatching { restoreManager.restore(localFixes) }

        runCatching { coordinator.reconcile(deviceAlbumId) }
    }

    /**
     * Galleries are checked one at a time, and here recovery defaults to on, unlike checkGallery.
     */
    suspend fun checkAll(deviceAlbumIds: Collection<String>, recoverIndex: Boolean = true) {
        deviceAlbumIds.forEach { checkGallery(it, recoverIndex) }
    }
}
