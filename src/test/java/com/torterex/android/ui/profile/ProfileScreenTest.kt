/*
 * Launches the whole app for a freshly signed-up account and reaches the profile from the Albums
 * avatar. From there it edits the name and phone, uploads a cropped avatar and removes it, changes
 * the password, and deletes the account. Each test checks the screen first and then confirms the
 * result through container.api or the token store after the activity has closed. The helpers poll
 * by tag or text for up to 10 seconds. Before typing or clicking they scroll the node into view,
 * because the profile form can run past the screen.
 */
package com.torterex.android.ui.profile

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.torterex.android.domain.model.ApiException
import com.torterex.android.testing.TestWorld
import com.torterex.android.testing.TestWorld.PASSWORD
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.albums.TAG_ALBUMS_AVATAR
import com.torterex.android.ui.auth.TAG_AUTH_SUBMIT
import com.torterex.stubs.phone.PhoneMediaStore
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile (JOBS.md 18), opened from the Albums avatar button of a signed-in app, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    /**
     * An empty rule only finds nodes; the activity itself is started per test by ActivityScenario
     * in openProfile.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by openProfile. Only the avatar test uses it, to seed a picture in the phone's gallery.
     */
    private lateinit var media: PhoneMediaStore
    /**
     * The address signUp created. The tests check it on screen and use it later for the login
     * checks.
     */
    private lateinit var email: String
    /**
     * A getter, so it always reads whichever app TestWorld holds at the moment.
     */
    private val container get() = TestWorld.app.container

    /**
     * Phone, server connection and account must all exist before launch, so the app opens signed
     * in on Albums. Callers close the returned scenario with use.
     */
    private fun openProfile(): ActivityScenario<MainActivity> {
        media = TestWorld.phone()
        TestWorld.connect()
        email = TestWorld.signUp()
        return ActivityScenario.launch(MainActivity::class.java).also {
            waitFor(TAG_ALBUMS_AVATAR)
            compose.onNodeWithTag(TAG_ALBUMS_AVATAR).performClick()
            waitFor(TAG_PROFILE_NAME)
        }
    }

    /**
     * Polls the semantics tree until a node with the tag exists. After 10 seconds the wait times
     * out and the test fails.
     */
    private fun waitFor(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches the whole text exactly, since substring matching is off by default.
     */
    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun showsTheAccount_savesTheName_addsThePhone() {
        // The upper bound of nextInt is exclusive, so the suffix is seven digits from 1000000 to
        // 9999998. For example, 4821937 gives "+15554821937", a different number on each run.
        val phone = "+1555" + Random.nextInt(1_000_000, 9_999_999)
        openProfile().use {
            // Expects the name that signUp gave the account.
            compose.onNodeWithTag(TAG_PROFILE_NAME).assert(hasText("Tester"))
            shows("Email: $email")
            shows("Телефон: не задан")
            type(TAG_PROFILE_NAME, "Ann")
            click(TAG_PROFILE_SAVE_NAME)
            shows("Имя сохранено")
            type(TAG_PROFILE_NEW_PHONE, phone)
            click(TAG_PROFILE_ADD_IDENTIFIER)
            shows("Телефон: $phone")
        }
        // Read after the scenario is closed, so both the name and the phone must have reached the
        // server.
        val me = runBlocking { container.api.me() }
        assertEquals("Ann" to phone, me.name to me.phone)
    }

    @Test
    fun aPickedPictureIsCroppedAndUploaded_thenRemoved() {
        openProfile().use { scenario ->
            val picked = media.seedPicture("DCIM/Camera", "me.jpg", width = 600, height = 400)
            click(TAG_PROFILE_AVATAR_UPLOAD)
            // The user picks the picture in the system picker.
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // No system picker runs under Robolectric. The test takes the intent the screen
                // started for a result and answers it with RESULT_OK and the seeded picture's uri
                // as data.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            waitFor(TAG_CROP_CONFIRM)
            compose.onNodeWithTag(TAG_CROP_CONFIRM).performClick()
            // The remove button appears only once an avatar exists, so the avatarUrl check waits
            // for it.
            waitFor(TAG_PROFILE_AVATAR_REMOVE)
            assertNotNull(runBlocking { container.api.me() }.avatarUrl)
            click(TAG_PROFILE_AVATAR_REMOVE)
            // Waits for the button to disappear, which marks the removal as finished on screen.
            compose.waitUntil(10_000) { compose.onAllNodesWithTag(TAG_PROFILE_AVATAR_REMOVE).fetchSemanticsNodes().isEmpty() }
        }
        assertNull(runBlocking { container.api.me() }.avatarUrl)
    }

    @Test
    fun passwordChangeSignsOut_aWrongCurrentPasswordShowsItsMessage() {
        openProfile().use {
            // The new-password field keeps "new-password" for the second attempt; only the current
            // password is typed again.
            type(TAG_PROFILE_CURRENT_PASSWORD, "not-the-password")
            type(TAG_PROFILE_NEW_PASSWORD, "new-password")
            click(TAG_PROFILE_CHANGE_PASSWORD)
            shows("Неверный текущий пароль")
            type(TAG_PROFILE_CURRENT_PASSWORD, PASSWORD)
            click(TAG_PROFILE_CHANGE_PASSWORD)
            // The sign-in button appearing means the app signed out after the change.
            waitFor(TAG_AUTH_SUBMIT)
        }
        assertNull(container.tokenStore.accessToken())
        // runBlocking passes on any login failure, so this line fails the test unless the new
        // password works.
        runBlocking { container.api.login(email, "new-password") }
    }

    @Test
    fun deletedAccountEndsOnSignIn() {
        openProfile().use {
            // Deletion asks for the account password.
            type(TAG_PROFILE_DELETE_PASSWORD, PASSWORD)
            click(TAG_PROFILE_DELETE)
            waitFor(TAG_AUTH_SUBMIT)
        }
        assertNull(container.tokenStore.accessToken())
        // runCatching keeps the exception. If login succeeded, refused is null and the cast below
        // fails the test.
        val refused = runCatching { runBlocking { container.api.login(email, PASSWORD) } }.exceptionOrNull()
        assertEquals("invalid_credentials", (refused as ApiException).error.code)
    }
}
