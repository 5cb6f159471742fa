package com.torterex.android.domain.sync

import com.torterex.android.domain.model.LocalAssetState
import com.torterex.android.domain.model.SyncMode

/**
 * Решение синхронизации для одного локального asset'а.
 */
object GallerySyncPolicy {
    enum class LocalFix { UPLOAD, OFFLOAD, RESTORE, NONE }

    fun decide(mode: SyncMode, state: LocalAssetState, hasServerPhoto: Boolean): LocalFix =
        when (state) {
            // Фото уже только на сервере — трогать нечего в любом режиме.
            LocalAssetState.SERVER_ONLY -> LocalFix.NONE
            // Заглушка: в «Переносе» так и остаётся, иначе восстанавливаем оригинал.
            LocalAssetState.PREVIEW ->
                if (mode == SyncMode.MOVE) LocalFix.NONE else LocalFix.RESTORE
            // ORPHANED gets no action in any mode.
            LocalAssetState.ORPHANED -> LocalFix.NONE
            // Уже загружено: в «Переносе» выгружаем, если фото есть на сервере.
            LocalAssetState.UPLOADED -> offloadIfMove(mode, hasServerPhoto)
            // Handled like UPLOADED: offload only in MOVE with a server copy.
            LocalAssetState.AWAITING_FREE -> offloadIfMove(mode, hasServerPhoto)
            LocalAssetState.LOCAL -> when {
                // Нет копии на сервере: загружаем, если синк не отключён.
                !hasServerPhoto && mode == SyncMode.DISABLED -> LocalFix.NONE
                !hasServerPhoto -> LocalFix.UPLOAD
                // With a server copy, LOCAL is offloaded in MOVE and left alone otherwise; it is
                // never uploaded again.
                mode == SyncMode.MOVE -> LocalFix.OFFLOAD
                else -> LocalFix.NONE
            }
        }

    /**
     * Both conditions are required; without a server photo the result is always NONE.
     */
    private fun offloadIfMove(mode: SyncMode, hasServerPhoto: Boolean): LocalFix =
        if (mode == SyncMode.MOVE && hasServerPhoto) LocalFix.OFFLOAD
        else LocalFix.NONE
}
