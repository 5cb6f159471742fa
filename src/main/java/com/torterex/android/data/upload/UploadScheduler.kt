package com.torterex.android.data.upload

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

object UploadScheduler {
    /**
     * Every upload request carries this tag, so uploads can be observed or cancelled together.
     */
    const val TAG_UPLOAD = "galo-upload"
    const val KEY_JOB_ID = "job_id"

    /**
     * Enqueue a single upload. The connectivity constraint is chosen from the job's
     * Wi-Fi-only flag so the scheduler holds the work until a suitable network exists.
     */
    fun enqueue(context: Context, jobId: String, wifiOnly: Boolean) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setInputData(workDataOf(KEY_JOB_ID to jobId))
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .addTag(TAG_UPLOAD)
            .build()

        // Keyed by job id with KEEP, so re-enqueueing a pending job is ignored, along with any
        // changed Wi-Fi flag.
        WorkManager.getInstance(context).enqueueUniqueWork(
            jobId,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
