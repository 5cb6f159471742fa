/*
 * Checks app start. On a fresh install, the upload notification channel exists with its string
 * resources, MainActivity shows the setup URL field, the settings snapshot holds an empty base
 * URL, and a periodic sync is enqueued. With a stored URL and token, the app opens Albums instead
 * of setup.
 */
package com.torterex.android

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.torterex.android.data.sync.SyncScheduler
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.setup.TAG_SETUP_URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: GaloApplication starts the container and the upload channel; MainActivity routes by what is stored. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun freshInstallStartsTheContainerAndShowsSetup() {
        TestWorld.phone()
        val app = TestWorld.app
        // The channel is looked up before any activity launches, so the application's startup
        // alone must create it.
        val channel = app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(GaloApplication.UPLOAD_CHANNEL_ID)
        assertEquals(app.getString(R.string.upload_channel_name), channel.name)
        assertEquals(app.getString(R.string.upload_channel_description), channel.description)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithTag(TAG_SETUP_URL).fetchSemanticsNodes().isNotEmpty() }
        }
        // start() keeps the settings snapshot and, through WorkManager on demand, the periodic sync.
        assertEquals("", app.container.currentSettings()?.baseUrl)
        // The periodic work may be enqueued after the screen shows, so this polls while the main
        // looper runs.
        TestWorld.waitUntil {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.UNIQUE_PERIODIC).get().isNotEmpty()
        }
    }

    @Test
    fun storedUrlAndTokenOpenAlbums() {
        TestWorld.signedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Альбомы").fetchSemanticsNodes().isNotEmpty() }
            // Checked only once Albums shows, so the missing setup field can't be a screen that
            // hasn't composed yet.
            assertTrue(compose.onAllNodesWithTag(TAG_SETUP_URL).fetchSemanticsNodes().isEmpty())
        }
    }
}
