/*
 * Runs UploadWorker directly with TestListenableWorkerBuilder, on a job whose album does not exist
 * on the server. A failed run returns retry and leaves the job QUEUED while attempts remain. At
 * the third run it returns failure and marks the job ERROR, keeping the server's error text on the
 * job each time.
 */
package com.torterex.android.data.upload

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.torterex.android.data.db.GaloDatabase
import com.torterex.android.data.db.entity.UploadJobEntity
import com.torterex.android.testing.TestWorld
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    @Test fun aFailingUploadIsRetriedUntilItsThirdRunThenShowsTheError() = runBlocking {
        val uri = TestWorld.phone().seed("Camera", "a.jpg", byteArrayOf(1, 2, 3))
        TestWorld.connect()
        TestWorld.signUp()
        // Written to the app's own database, as UploadRepository.enqueue does, without scheduling a run.
        val job = UploadJobEntity("job1", "no-such-album", uri.toString(), "a.jpg", "image/jpeg", 3, "QUEUED", 0, null, 0, false, 0, null)
        // A separate handle on the app's database is opened only to insert the job, then closed.
        GaloDatabase.create(TestWorld.app).run { uploadDao().upsert(job); close() }
        val repo = TestWorld.app.container.uploadRepository
        // Builds and runs one worker for the job id with the given run attempt count, without
        // scheduling anything through WorkManager.
        suspend fun run(attempt: Int) = TestListenableWorkerBuilder<UploadWorker>(TestWorld.app)
            .setInputData(workDataOf(UploadScheduler.KEY_JOB_ID to job.id))
            .setRunAttemptCount(attempt).build().doWork()

        // Attempt count 1 is the second run, so a retry is still allowed.
        assertEquals(Result.retry(), run(1))
        assertEquals("QUEUED" to "Не найдено", repo.getById(job.id)?.let { it.status to it.error })
        // Attempt count 2, the third run counting from 0, ends the job with failure.
        assertEquals(Result.failure(), run(2))
        assertEquals("ERROR" to "Не найдено", repo.getById(job.id)?.let { it.status to it.error })
    }
}
