/*
 * Drives the album settings screen alone, placed directly into MainActivity rather than reached by
 * navigation. It signs in, creates an album on the server and adds a second account as a viewer.
 * It then edits the title and description through the UI and reads them back from the server.
 * Last, it creates a share link and revokes it, checking the server's link list after each step.
 */
package com.torterex.android.ui.album

import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AlbumSettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>() // its content is swapped for the screen under test

    @Test
    fun titleAndDescriptionSaveMembersListAndShareLinksComeAndGo() {
        TestWorld.signedIn()
        val api = TestWorld.app.container.api
        val album = runBlocking { api.createAlbum("Trip") }.id
        // The guest address is built from the start of the new album's id, so each new album gets
        // its own guest account.
        val guest = "guest-${album.take(8)}@example.com"
        runBlocking { api.register(guest, null, TestWorld.PASSWORD, "Guest") }
        // The member is added on the server before the screen is shown, so the first load already
        // lists both the guest and the owner.
        TestWorld.server.addMember(album, guest, "viewer")
        // Both helpers query the server through the API each time they are called. The assertions
        // below check what was stored, not what the screen shows.
        fun server() = runBlocking { api.album(album) }
        fun links() = runBlocking { api.shareLinks(album) }

        // The empty trailing lambda means nothing happens when the screen invokes that callback.
        compose.activity.setContent { AlbumSettingsScreen(TestWorld.app, album) {} }
        // The screen lists each member as "name · role". The wait fails after 10 000 ms if the row
        // never appears.
        compose.waitUntilAtLeastOneExists(hasText("Guest · viewer"), 10_000)
        compose.waitUntilAtLeastOneExists(hasText("Tester · owner"), 10_000)
        // performTextReplacement replaces the whole field. The padded "  Summer " is stored as
        // "Summer" (see the assertion below), so the surrounding spaces are dropped before the
        // save reaches the server.
        compose.onNodeWithTag(TAG_SETTINGS_TITLE_FIELD).performTextReplacement("  Summer ")
        compose.onNodeWithTag(TAG_SETTINGS_DESC_FIELD).performTextReplacement("By the sea")
        compose.onNodeWithTag(TAG_SETTINGS_SAVE).performClick()
        // The saved marker is awaited before the server is read, so the assertion does not run
        // ahead of the save.
        compose.waitUntilAtLeastOneExists(hasTestTag(TAG_SETTINGS_SAVED), 10_000)
        assertEquals("Summer" to "By the sea", server().let { it.title to it.description })

        compose.onNodeWithTag(TAG_SETTINGS_LINK_CREATE).performScrollTo().performClick()
        // This polls the server, not the UI, until exactly one link exists. Only then is its id
        // known for the tags below.
        compose.waitUntil(10_000) { links().size == 1 }
        val link = links().single().id
        compose.waitUntilAtLeastOneExists(hasTestTag(TAG_SETTINGS_LINK_PREFIX + link), 10_000)
        // Row and revoke tags are the prefix plus the link id. Scrolling first is needed because
        // the link section may be below the visible part of the screen.
        compose.onNodeWithTag(TAG_SETTINGS_LINK_REVOKE_PREFIX + link).performScrollTo().performClick()
        // The row disappearing alone is not enough; the server must also return an empty list
        // afterwards.
        compose.waitUntilDoesNotExist(hasTestTag(TAG_SETTINGS_LINK_PREFIX + link), 10_000)
        assertEquals(emptyList<Any>(), links())
    }
}
