package com.torterex.android.domain.sync

import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.model.SyncUpload
import com.torterex.android.domain.model.UploadStatus

/**
 * Статус синхронизации альбома для плитки. Приоритет текста задаёт cardText():
 * потерянные копии → счёт загрузки → ошибка → ожидание Wi-Fi → очередь →
 * нейтральный.
 *
 * percent — доля по всем фото рабочего набора: готовые считаются целиком,
 * идущие — своей текущей долей.
 */
data class AlbumSyncProgress(
    val mode: SyncMode,
    val running: Boolean,
    val queued: Int,
    val waitingForWifi: Boolean,
    val failed: Boolean,
    val percent: Int?,
    val missingCopies: Int = 0,
) {
    /** Серый пульс обводки: идёт счёт и копии не потеряны. */
    val pulsing: Boolean get() = percent != null && missingCopies == 0

    fun cardText(): String =
        when {
            missingCopies > 0 -> "${modeLabel()} — потеряна копия: $missingCopies"
            // percent stays null when total is 0, so such a running album falls through to the
            // later branches.
            running && percent != null -> "${modeLabel()} $percent%"
            failed -> "${modeLabel()} — ошибка"
            waitingForWifi -> "${modeLabel()} — ждёт Wi-Fi"
            queued > 0 -> "${modeLabel()} $queued в очереди"
            else -> modeLabel()
        }

    private fun modeLabel(): String =
        if (mode == SyncMode.MOVE) "Перенос" else "Копии"

    companion object {
        fun resolve(
            mode: SyncMode,
            uploads: List<SyncUpload>,
            /** Завершённых фото в рабочем наборе. */
            uploaded: Int,
            /** Фото в рабочем наборе, всего. */
            total: Int,
            missingCopies: Int = 0,
        ): AlbumSyncProgress? {
            // DISABLED albums get no tile status at all, so the caller receives null.
            if (mode == SyncMode.DISABLED) return null
            // Used only to check presence; which running upload comes first does not matter.
            val runningLead = uploads.firstOrNull { it.status == UploadStatus.RUNNING }
            val queued = uploads.count { it.status == UploadStatus.QUEUED }
            val running = runningLead != null
            val failed = uploads.any { it.status == UploadStatus.ERROR }
            // Set only when nothing is running and every queued job is wifiOnly; one queued job
            // without wifiOnly clears it.
            val waitingForWifi = queued > 0 && !running && uploads
                .filter { it.status == UploadStatus.QUEUED }
                .all { it.wifiOnly }
            // Готовые целиком + текущая доля идущих загрузок.
            val percent = if (running && total > 0) {
                // Each progress is 0–100, so the sum divided by 100 counts running files
                // fractionally: uploaded 3, running at 50 and 30, total 10 gives (3 + 0.8) * 100 /
                // 10 = 38.
                val inFlight = uploads
                    .filter { it.status == UploadStatus.RUNNING }
                    .sumOf { it.progress }
                ((uploaded + inFlight / 100.0) * 100 / total).toInt()
                    .coerceIn(0, 100)
            } else {
                // A null percent also turns off pulsing.
                null
            }
            return AlbumSyncProgress(
                mode = mode, running = running, queued = queued,
                waitingForWifi = waitingForWifi, failed = failed, percent = percent,
                missingCopies = missingCopies,
            )
        }
    }
}
