/*
 * Checks the Setup screen that the app opens on before any server is configured. One test connects
 * to the test server with HTTP allowed, then expects the sign-in screen and the saved settings.
 * The other goes through the messages for an empty address, a missing scheme, HTTP while insecure
 * mode is off, and a server that cannot be reached. It then expects that no sign-in screen
 * appeared and no address was stored.
 */
package com.torterex.android.ui.setup

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.auth.TAG_AUTH_SUBMIT
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: the Setup screen, as a fresh install opens it. */
@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    /**
     * The rule only finds nodes; each test starts MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Only the phone is prepared, with no connect or sign-up, so the app starts on Setup.
        TestWorld.phone()
    }

    @Test
    fun connectSavesTheUrlAndOpensSignIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(TAG_SETUP_URL)
            compose.onNodeWithTag(TAG_SETUP_URL).performTextReplacement(TestWorld.server.baseUrl)
            compose.onNodeWithTag(TAG_SETUP_INSECURE).performClick()
            compose.onNodeWithTag(TAG_SETUP_CONNECT).performClick()
            waitFor(TAG_AUTH_SUBMIT)
        }
        // The container's cache takes the saved settings a moment after the screen moved on.
        TestWorld.waitUntil { TestWorld.app.container.currentSettings()?.baseUrl == TestWorld.server.baseUrl }
        assertTrue(TestWorld.app.container.currentSettings()!!.insecureAllowed)
    }

    @Test
    fun badAddressesShowTheirMessages() {
        val closed = TestWorld.server.baseUrl.substringBeforeLast(':') + ":" + ServerSocket(0).use { it.localPort }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(TAG_SETUP_URL)
            // The order matters. Insecure mode stays off until the third message has been shown,
            // and the last attempt passes validation and fails only on the connection.
            connect("", "Укажите адрес сервера")
            connect(closed.removePrefix("http://"), "Адрес должен начинаться с http:// или https://")
            connect(closed, "HTTP запрещён. Включите режим небезопасного соединения для LAN.")
            compose.onNodeWithTag(TAG_SETUP_INSECURE).performClick()
            connect(closed, "Не удалось подключиться")
            // None of the rejected addresses moved the app on to sign-in.
            assertTrue(compose.onAllNodesWithTag(TAG_AUTH_SUBMIT).fetchSemanticsNodes().isEmpty())
        }
        // None of the failed attempts stored an address.
        assertEquals("", TestWorld.app.container.currentSettings()?.baseUrl)
    }

    /**
     * Replaces the field's text, presses connect, and waits until some node contains the message
     * as a substring.
     */
    private fun connect(url: String, message: String) {
        compose.onNodeWithTag(TAG_SETUP_URL).performTextReplacement(url)
        compose.onNodeWithTag(TAG_SETUP_CONNECT).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(message, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
}
