/*
 * Checks uploads started from the Uploads screen, from queueing through WorkManager to the server.
 * Each test starts signed in, opens the screen through the bottom navigation, and answers the
 * photo picker through Robolectric with seeded media. It then picks the target album by its title.
 * Work runs only when runToEnd tells the test driver that the constraints are met, so queued
 * states can be checked before anything is sent. Results are read from both the upload repository
 * and the server API.
 */
package com.torterex.android.ui.upload

import android.app.Activity
import android.app.Notification
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.torterex.android.domain.model.UploadJob
import com.torterex.android.domain.model.UploadStatus
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.stubs.phone.PhoneMediaStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 17: files picked on the Uploads screen, after an album is chosen, go up through the
 * UploadWorker that UploadScheduler enqueues, on the test WorkManager that TestWorld.phone() binds
 * to each test's app; its driver stands for the network being there.
 */
@RunWith(RobolectricTestRunner::class)
class UploadScreenTest {
    /**
     * The rule only finds nodes; openUploads launches the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so it follows the app that TestWorld.phone() created for this test.
     */
    private val app get() = TestWorld.app
    private lateinit var media: PhoneMediaStore

    /**
     * Runs before each test, so every test starts connected and signed in with an empty phone
     * gallery to seed.
     */
    @Before
    fun setUp() {
        media = TestWorld.phone()
        TestWorld.connect()
        TestWorld.signUp()
    }

    @Test
    fun pickedPhotosUploadIntoTheChosenAlbumWithProgress() {
        // Created before launch so that the album appears among the picker's choices.
        val album = runBlocking { app.container.api.createAlbum("Trip") }
        val big = media.seed("DCIM/Camera", "big.jpg", noisyJpeg())
        openUploads { scenario ->
            pick(scenario, "Trip", big, media.seedPicture("DCIM/Camera", "small.jpg"))
            // Both files are counted in one message, so the two picks went into a single queueing.
            waitText("В очередь добавлено файлов: 2")
            val queued = jobs()
            // Both jobs are still QUEUED, because no work runs until runToEnd marks its
            // constraints as met.
            assertEquals(listOf(UploadStatus.QUEUED, UploadStatus.QUEUED), queued.map { it.status })
            queued.forEach { runToEnd(it.id) }
            // waitText checks for an exact count: two "Готово" nodes, one per finished job.
            waitText("Готово", count = 2)
            // The screen shows the message, then clears it.
            waitText("В очередь добавлено файлов: 2", count = 0)
        }
        val photos = runBlocking { app.container.api.photos(album.id) }.photos
        assertEquals(setOf("big.jpg", "small.jpg"), photos.map { it.originalFilename }.toSet())
        assertTrue(jobs().all { it.progress == 100 })
        // The foreground notification showed the upload's progress on its way to 100.
        val percents = shadowOf(app).allStartedServices.flatMap { intent ->
            intent.extras?.let { e -> e.keySet().mapNotNull { e.get(it) as? Notification } }.orEmpty()
        }.map { it.extras.getInt(Notification.EXTRA_PROGRESS) }
        // The list itself is the failure message. The check needs at least one value between 1 and
        // 99 and a final 100.
        assertTrue(percents.toString(), percents.any { it in 1..99 } && 100 in percents)
    }

    @Test
    fun failingUploadEndsInErrorAfterThreeRunsAndClearKeepsIt() {
        // This album is deleted after the upload is queued, so that upload can only fail.
        val gone = runBlocking { app.container.api.createAlbum("Gone") }
        runBlocking { app.container.api.createAlbum("Trip") }
        openUploads { scenario ->
            pick(scenario, "Gone", media.seedPicture("DCIM/Camera", "lost.jpg"))
            pick(scenario, "Trip", media.seedPicture("DCIM/Camera", "kept.jpg"))
            // Both jobs must be stored before the album is deleted; otherwise the order of events
            // would differ.
            TestWorld.waitUntil { jobs().size == 2 }
            runBlocking { app.container.api.deleteAlbum(gone.id) }
            // sortedBy on a Boolean puts false before true, so lost.jpg comes first and the
            // destructuring gives (lost, kept).
            val (lost, kept) = jobs().sortedBy { it.filename != "lost.jpg" }
            // runToEnd keeps making the work runnable after each retry. The returned info shows
            // how many runs there were before it finished.
            assertEquals(3, runToEnd(lost.id).runAttemptCount) // three runs
            runToEnd(kept.id)
            // The error text for the failed job and the done text for the other job must both be
            // on screen.
            waitText("Не найдено")
            waitText("Готово")
            val failed = jobs().first { it.id == lost.id }
            assertEquals(UploadStatus.ERROR, failed.status)
            // Clearing finished jobs removes the done one but keeps the job in ERROR.
            compose.onNodeWithContentDescription("Очистить завершённые").performClick()
            waitText("kept.jpg", count = 0)
            assertEquals(listOf(lost.id), jobs().map { it.id })
        }
    }

    @Test
    fun wifiOnlyIsKeptAndPendingJobsRequeueWhenTheAppStarts() {
        val album = runBlocking { app.container.api.createAlbum("Trip") }
        openUploads { scenario ->
            compose.onNodeWithTag(TAG_UPLOAD_WIFI).performClick()
            // The screen queues with the setting it shows.
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(TAG_UPLOAD_WIFI) and isOn()).fetchSemanticsNodes().isNotEmpty() }
            pick(scenario, "Trip", media.seedPicture("DCIM/Camera", "later.jpg"))
            // The job is stored, then its work is enqueued.
            TestWorld.waitUntil { jobs().singleOrNull()?.let { WorkManager.getInstance(app).getWorkInfosForUniqueWork(it.id).get().isNotEmpty() } == true }
        }
        val job = jobs().single()
        assertTrue(job.wifiOnly)
        // wifiOnly maps to an UNMETERED network constraint on the work.
        assertEquals(NetworkType.UNMETERED, work(job.id).constraints.requiredNetworkType)

        // The app starts again with a WorkManager that lost the work: the job is queued anew.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        app.onCreate()
        TestWorld.waitUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork(job.id).get().isNotEmpty() }
        assertEquals(NetworkType.UNMETERED, work(job.id).constraints.requiredNetworkType)
        runToEnd(job.id)
        assertEquals(listOf("later.jpg"), runBlocking { app.container.api.photos(album.id) }.photos.map { it.originalFilename })
    }

    /**
     * Waits for the Albums text before using the navigation, then for the Wi-Fi switch's label, so
     * the block starts on a loaded Uploads screen. The scenario is closed when the block returns.
     */
    private fun openUploads(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Альбомы").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Загрузки").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Только Wi-Fi").fetchSemanticsNodes().isNotEmpty() }
            block(scenario)
        }

    /** Taps "add", answers the photo picker with [uris] and chooses the album [title]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, title: String, vararg uris: Uri) {
        compose.onNodeWithTag(TAG_UPLOAD_ADD).performClick()
        // Lets the click launch the picker, so nextStartedActivityForResult below finds its
        // intent.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // The first uri starts the ClipData and the rest are added as items. At least one uri
            // must be passed, or uris[0] throws.
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        // The album chooser appears only after the picker result; the album title is then tapped.
        waitText(title)
        compose.onNodeWithText(title).performClick()
    }

    /** A JPEG of noise: several 64 KB chunks of the upload body. */
    private fun noisyJpeg(): ByteArray = ByteArrayOutputStream().also { out ->
        val random = Random(7)
        val image = BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 600) for (y in 0 until 600) image.setRGB(x, y, random.nextInt())
        ImageIO.write(image, "jpg", out)
    }.toByteArray()

    /**
     * first() takes the current list from the flow, so each call is a fresh snapshot.
     */
    private fun jobs(): List<UploadJob> = runBlocking { app.container.uploadRepository.observeJobs().first() }

    /**
     * single() fails when the job has no work, or more than one, under its unique name.
     */
    private fun work(jobId: String): WorkInfo = WorkManager.getInstance(app).getWorkInfosForUniqueWork(jobId).get().single()

    /** Lets the job's work run, again after each retry, until it is finished. */
    private fun runToEnd(jobId: String): WorkInfo {
        TestWorld.waitUntil(30_000) {
            val info = work(jobId)
            if (info.state == WorkInfo.State.ENQUEUED) WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
            info.state.isFinished
        }
        return work(jobId)
    }

    /**
     * Waits for an exact count, so 0 waits for the text to vanish and 2 means exactly two nodes,
     * for up to 20 seconds.
     */
    private fun waitText(text: String, count: Int = 1) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count
    }
}
