/*
 * Drives the attribute settings screen for a signed-in account, with its choices checked through
 * the account's API. Preferences are seeded through the API, and the screen is mounted directly
 * into MainActivity's window. The test then toggles checkboxes, edits one label, saves, and
 * finally resets. After the save and after the reset it reads the stored preferences back from the
 * API, so each step's effect on the server is checked as well as the screen.
 */
package com.torterex.android.ui.photo

import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.torterex.android.data.network.dto.PhotoInfoPrefsDto
import com.torterex.android.data.network.dto.PreferencesDto
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Needed because waitUntilAtLeastOneExists is still marked as experimental test API.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AttributeSettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>() // its content is swapped for the screen under test

    @Test
    fun visibleAttributesAndLabelsSaveToThePreferencesAndResetRestoresTheDefaults() {
        // Runs before TestWorld.app.container.api is read, so that api belongs to the signed-in
        // account.
        TestWorld.signedIn()
        val api = TestWorld.app.container.api
        // Seeds visible = [make, lens_model] and one label, make → "Camera". The screen should
        // therefore open with make and lens_model ticked and model unticked.
        runBlocking { api.savePreferences(PreferencesDto(PhotoInfoPrefsDto(listOf("make", "lens_model"), mapOf("make" to "Camera")))) }
        // Reads the preferences back from the server. Safe calls make it return null when there
        // are no preferences or no photo-info part.
        fun stored() = runBlocking { api.meEnvelope() }.preferences?.photoInfo

        compose.activity.setContent { AttributeSettingsScreen(TestWorld.app) {} }
        // The screen opens on the stored choice, not on the defaults.
        compose.waitUntilAtLeastOneExists(hasTestTag(TAG_ATTR_CHECK_PREFIX + "lens_model") and isOn(), 10_000)
        compose.onNodeWithTag(TAG_ATTR_CHECK_PREFIX + "model").assert(isOff())
        // Unticks make and ticks model, so the visible set becomes lens_model and model.
        compose.onNodeWithTag(TAG_ATTR_CHECK_PREFIX + "make").performClick()
        compose.onNodeWithTag(TAG_ATTR_CHECK_PREFIX + "model").performClick()
        compose.onNodeWithTag(TAG_ATTR_LABEL_PREFIX + "lens_model").performTextReplacement("Lens")
        compose.onNodeWithTag(TAG_ATTR_SAVE).performClick()
        // Waits for the saved marker before reading the API; reading earlier could return the old
        // preferences.
        compose.waitUntilAtLeastOneExists(hasTestTag(TAG_ATTR_SAVED), 10_000)
        val saved = stored()!!
        // Compared as sets, so the order of the visible list is not part of the check.
        assertEquals(setOf("lens_model", "model"), saved.visible.toSet())
        // "Camera" stays although make is now hidden: labels of hidden attributes are kept.
        assertEquals(mapOf("make" to "Camera", "lens_model" to "Lens"), saved.labels)

        // After reset, lens_model is unticked and make is ticked again. The stored preferences
        // read back as null, not as a written copy of the defaults.
        compose.onNodeWithTag(TAG_ATTR_RESET).performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag(TAG_ATTR_CHECK_PREFIX + "lens_model") and isOff(), 10_000)
        compose.onNodeWithTag(TAG_ATTR_CHECK_PREFIX + "make").assert(isOn())
        assertNull(stored())
    }
}
