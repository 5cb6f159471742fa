package com.torterex.android

import android.app.Activity
import android.app.AppOpsManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.TAG_ALL_FILES_PROMPT_DIALOG
import com.torterex.android.ui.TAG_ALL_FILES_PROMPT_ENABLE
import com.torterex.android.ui.auth.TAG_AUTH_IDENTIFIER
import com.torterex.android.ui.auth.TAG_AUTH_PASSWORD
import com.torterex.android.ui.auth.TAG_AUTH_SUBMIT
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10: signed in without all-files access (at launch, or on signing in), GaloNavHost asks for it. */
@RunWith(RobolectricTestRunner::class)
class AllFilesPromptTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var email: String

    @Before
    fun setUp() {
        email = TestWorld.signedIn()
        allFiles(AppOpsManager.MODE_IGNORED)
    }

    @Test
    fun signingInShowsThePromptAndNotNowHidesIt() {
        TestWorld.app.container.tokenStore.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithTag(TAG_AUTH_SUBMIT).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(TAG_AUTH_IDENTIFIER).performTextReplacement(email)
            compose.onNodeWithTag(TAG_AUTH_PASSWORD).performTextReplacement(TestWorld.PASSWORD)
            compose.onNodeWithTag(TAG_AUTH_SUBMIT).performClick()
            waitPrompt(shown = true)
            compose.onNodeWithText("暂不").performClick()
            waitPrompt(shown = false)
        }
    }

    @Test
    fun enableOpensTheSystemScreenAndTheGrantHidesThePrompt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitPrompt(shown = true)
            compose.onNodeWithTag(TAG_ALL_FILES_PROMPT_ENABLE).performClick()
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.action)
                assertEquals("package:${activity.packageName}", started.intent.dataString)
                allFiles(AppOpsManager.MODE_ALLOWED)
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            }
            waitPrompt(shown = false)
        }
    }

    private fun allFiles(mode: Int) = TestWorld.app.let {
        shadowOf(it.getSystemService(AppOpsManager::class.java))
            .setMode("android:manage_external_storage", it.applicationInfo.uid, it.packageName, mode)
    }

    private fun waitPrompt(shown: Boolean) = compose.waitUntil(10_000) {
        compose.onAllNodesWithTag(TAG_ALL_FILES_PROMPT_DIALOG).fetchSemanticsNodes().isNotEmpty() == shown
    }
}
