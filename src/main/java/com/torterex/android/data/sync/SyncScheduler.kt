/*
 * Enqueues SyncWorker through WorkManager, either as a unique periodic job or as a one-off
 * immediate run. Both carry TAG_SYNC, and only the periodic job gets the network constraint.
 */
package com.torterex.android.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    const val UNIQUE_NOW = "galo-device-sync-now"
    const val UNIQUE_PERIODIC = "galo-device-sync"
    const val TAG_SYNC = "galo-device-sync"

    /**
     * Fifteen minutes is WorkManager's minimum periodic interval.
     */
    fun buildPeriodicRequest(wifiOnly: Boolean): PeriodicWorkRequest =
        PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints(wifiOnly))
            .addTag(TAG_SYNC)
            .build()

    fun constraints(wifiOnly: Boolean): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()

    fun ensurePeriodic(context: Context, wifiOnly: Boolean) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            buildPeriodicRequest(wifiOnly),
        )
    }

    fun runNow(context: Context) {
        val work = OneTimeWorkRequestBuilder<SyncWorker>().addTag(TAG_SYNC).build()
        // Because of KEEP, a call made while an immediate run is still queued or running does
        // nothing.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_NOW,
            ExistingWorkPolicy.KEEP,
            work,
        )
    }
}
