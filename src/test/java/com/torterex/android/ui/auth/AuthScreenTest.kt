/*
 * Opens MainActivity with a saved server URL and no tokens, so the Auth screen is the first thing
 * shown. The tests fill fields by test tag and submit, then check the result outside the UI
 * through the API's me() call and the token store. waitFor and shows poll the semantics tree for
 * up to 10 000 ms and fail the test on timeout. A refused attempt leaves the form in place, so the
 * same screen is reused for a second attempt.
 */
package com.torterex.android.ui.auth

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.torterex.android.data.auth.SecureTokenStore
import com.torterex.android.testing.TestWorld
import com.torterex.android.testing.TestWorld.PASSWORD
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.albums.TAG_ALBUMS_AVATAR
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in and registration (JOBS.md 3, 4) on the Auth screen, started from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val container get() = TestWorld.app.container

    @Before
    fun connect() {
        TestWorld.phone()
        TestWorld.connect()
    }

    /** A saved server URL and no token: the app starts on Auth. */
    private fun openAuth(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { waitFor(TAG_AUTH_SUBMIT) }

    /** An account on the server whose tokens the app doesn't hold. */
    private fun existingAccount(): String = TestWorld.signUp().also { container.tokenStore.clear() }

    /**
     * Polls rather than asserting once, because the tag appears only after a background step
     * finishes.
     */
    private fun waitFor(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The whole field is replaced, so typing the right password later overwrites the wrong one
     * rather than adding to it.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)

    private fun submit() = compose.onNodeWithTag(TAG_AUTH_SUBMIT).performClick()

    @Test
    fun registerCreatesTheAccountAndOpensAlbums() {
        // A random eight-character prefix keeps the address new on every run.
        val email = "r${UUID.randomUUID().toString().take(8)}@example.com"
        openAuth().use {
            // The mode tag is clicked first so the form shows the name field used for
            // registration.
            compose.onNodeWithTag(TAG_AUTH_MODE).performClick()
            type(TAG_AUTH_NAME, "Ann")
            type(TAG_AUTH_EMAIL, email)
            type(TAG_AUTH_PASSWORD, PASSWORD)
            submit()
            waitFor(TAG_ALBUMS_AVATAR)
        }
        // me() is called with the tokens the app stored, so it confirms the app signed in as the
        // new account.
        val me = runBlocking { container.api.me() }
        assertEquals(email to "Ann", me.email to me.name)
    }

    @Test
    fun signInKeepsTheTokensAndOpensAlbums_aWrongPasswordShowsItsMessage() {
        // existingAccount clears the app's tokens after sign-up, so the launch still lands on
        // Auth.
        val email = existingAccount()
        openAuth().use {
            type(TAG_AUTH_IDENTIFIER, email)
            type(TAG_AUTH_PASSWORD, "not-the-password")
            submit()
            // The refusal message must appear before the right password is tried on the same form.
            shows("Неверный идентификатор или пароль")
            type(TAG_AUTH_PASSWORD, PASSWORD)
            submit()
            waitFor(TAG_ALBUMS_AVATAR)
        }
        // The pair is in the encrypted store on disk, where the next start reads it.
        val kept = SecureTokenStore(TestWorld.app)
        // A fresh SecureTokenStore reads what is on disk. The null check stops two missing tokens
        // from counting as equal.
        assertTrue(kept.accessToken() != null && kept.accessToken() == container.tokenStore.accessToken())
        assertEquals(email, runBlocking { container.api.me() }.email)
    }

    @Test
    fun registerRefusalsShowTheirMessages() {
        val taken = existingAccount()
        openAuth().use {
            compose.onNodeWithTag(TAG_AUTH_MODE).performClick()
            type(TAG_AUTH_NAME, "Ann")
            type(TAG_AUTH_EMAIL, "w${UUID.randomUUID().toString().take(8)}@example.com")
            // "short7!" has seven characters, so the length rule refuses it before the email is
            // ever checked.
            type(TAG_AUTH_PASSWORD, "short7!")
            submit()
            shows("Пароль должен быть не короче 8 символов")
            // With a valid password, the taken address is what triggers the second refusal.
            type(TAG_AUTH_EMAIL, taken)
            type(TAG_AUTH_PASSWORD, PASSWORD)
            submit()
            shows("Такой email уже зарегистрирован")
        }
        // Neither refused attempt stored an access token.
        assertEquals(null, container.tokenStore.accessToken())
    }
}
