/*
 * Runs MainActivity under Robolectric against the test server, with a signed-in user, and drives
 * the album screen through Compose test tags. It covers paging and the album's live stream, the
 * empty and offline states, and the panel actions for cover, rename, settings and delete. Test
 * data goes straight through the app's API client. Each check then waits, with a 10 s timeout,
 * until the UI or the server shows the change, since loads and stream events arrive
 * asynchronously.
 */
package com.torterex.android.ui.album

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.albums.TAG_ALBUMS_SORT
import com.torterex.android.ui.albums.TAG_ALBUM_CARD_PREFIX
import com.torterex.android.ui.panel.TAG_PANEL_COVER_PICK
import com.torterex.android.ui.panel.TAG_PANEL_COVER_RESET
import com.torterex.android.ui.panel.TAG_PANEL_DELETE
import com.torterex.android.ui.panel.TAG_PANEL_RENAME
import com.torterex.android.ui.panel.TAG_PANEL_SETTINGS
import com.torterex.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AlbumScreenTest {
    /**
     * An empty rule, since ActivityScenario launches the activity inside each test after its
     * server data is prepared.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the container as it is at that moment.
     */
    private val api get() = TestWorld.app.container.api

    @Before
    fun signedIn() {
        shadowOf(TestWorld.app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE") // no all-files prompt
        TestWorld.signedIn()
    }

    /**
     * Uploads a photo whose bytes are its own name and returns the server's photo.
     */
    private fun upload(albumId: String, name: String) = runBlocking { api.upload(albumId, name, name.toByteArray().toRequestBody()) }

    /**
     * Waits for the album's card on the albums list, then opens it.
     */
    private fun open(albumId: String) {
        compose.waitUntilAtLeastOneExists(hasTestTag(TAG_ALBUM_CARD_PREFIX + albumId), 10_000)
        compose.onNodeWithTag(TAG_ALBUM_CARD_PREFIX + albumId).performClick()
    }

    private fun waitFor(tag: String) = compose.waitUntilAtLeastOneExists(hasTestTag(tag), 10_000)

    /**
     * Presses the control labelled with the app's back content description.
     */
    private fun back() = compose.onNodeWithContentDescription("Назад").performClick()

    @Test
    fun albumPagesFollowsItsLiveStreamAndLeavesWhenAccessIsLost() {
        val album = runBlocking { api.createAlbum("Trip") }.id
        val oldest = upload(album, "p00.jpg").id
        repeat(50) { upload(album, "p${it + 1}.jpg") }
        val top = upload(album, "top.jpg").id
        // Together with oldest, 50 numbered photos and top, this makes 53 items. The .mp4 item
        // must carry the video description and a .jpg must not.
        val clip = upload(album, "clip.mp4").id
        ActivityScenario.launch(MainActivity::class.java).use {
            open(album)
            waitFor(TAG_ALBUM_GRID)
            compose.onNodeWithTag(TAG_PHOTO_PREFIX + clip).assert(hasContentDescription("Видео"))
            compose.onNodeWithTag(TAG_PHOTO_PREFIX + top).assert(!hasContentDescription("Видео"))

            // The album stream opens beside the first page: rename until a change comes through it.
            var n = 0
            // Each poll either finds a renamed cell or renames top once more and returns false.
            // Renames keep coming until one arrives through the stream, and n makes every name
            // distinct.
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasContentDescription("renamed", substring = true)).fetchSemanticsNodes().isNotEmpty() ||
                    runBlocking { api.renamePhoto(top, "renamed${n++}.jpg") }.let { Thread.sleep(100); false }
            }
            // The photo is uploaded after launch, so its cell can only appear, and later vanish on
            // delete, through the stream.
            val added = upload(album, "added.jpg").id
            waitFor(TAG_PHOTO_PREFIX + added)
            runBlocking { api.deletePhoto(added) }
            compose.waitUntilDoesNotExist(hasTestTag(TAG_PHOTO_PREFIX + added), 10_000)

            // 53 photos: the 53rd cell exists only once the load-more cell has fetched the second page.
            compose.onNodeWithTag(TAG_ALBUM_GRID).performScrollToIndex(50)
            // Scrolling to index 52 throws until the second page has loaded, so it is retried.
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag(TAG_ALBUM_GRID).performScrollToIndex(52) }.isSuccess }
            compose.onNodeWithTag(TAG_PHOTO_PREFIX + oldest).assertExists()

            runBlocking { api.deleteAlbum(album) } // as if from elsewhere: the album is gone for this screen
            // With the album gone, the screen returns to the albums list, recognised by its sort
            // control.
            compose.waitUntilDoesNotExist(hasTestTag(TAG_ALBUM_GRID), 10_000)
            waitFor(TAG_ALBUMS_SORT)
        }
    }

    @Test
    fun emptyAndOfflineStatesShow() {
        // Full has one photo, which gets cached on the first visit, and Empty has none.
        val full = runBlocking { api.createAlbum("Full") }.id
        val photo = upload(full, "f.jpg").id
        val empty = runBlocking { api.createAlbum("Empty") }.id
        ActivityScenario.launch(MainActivity::class.java).use {
            open(full)
            waitFor(TAG_PHOTO_PREFIX + photo)
            back()
            open(empty)
            compose.waitUntilAtLeastOneExists(hasText("В альбоме пока нет медиа"), 10_000)
            back()
            // Starts a server only to get a free address, then stops it, so that URL refuses
            // connections.
            val down = StubServer.start().let { s -> s.baseUrl.also { s.stop() } }
            // From here on every album load fails, which is what brings up the offline state.
            TestWorld.pointAt(down)
            open(full)
            waitFor(TAG_ALBUM_OFFLINE)
            compose.onNodeWithTag(TAG_PHOTO_PREFIX + photo).assertExists() // the cached photo stays
        }
    }

    @Test
    fun panelActionsReachTheServer() {
        val album = runBlocking { api.createAlbum("Trip") }.id
        val photo = upload(album, "a.jpg").id
        upload(album, "b.jpg")
        // Opens the album panel, waits for the action with tag, scrolls to it and presses it.
        fun panel(tag: String) {
            compose.onNodeWithTag(TAG_ALBUM_PANEL_OPEN).performClick()
            waitFor(tag)
            compose.onNodeWithTag(tag).performScrollTo().performClick()
        }
        // Reads the album from the server, so each action's result is checked there and not only
        // in the UI.
        fun server() = runBlocking { api.album(album) }
        ActivityScenario.launch(MainActivity::class.java).use {
            open(album)
            waitFor(TAG_PHOTO_PREFIX + photo)
            panel(TAG_PANEL_COVER_PICK)
            waitFor(TAG_COVER_OPTION_PREFIX + photo)
            compose.onNodeWithTag(TAG_COVER_OPTION_PREFIX + photo).performClick()
            // Picking a cover sets coverPhotoId on the server, and resetting sets it back to null.
            compose.waitUntil(10_000) { server().coverPhotoId == photo }
            panel(TAG_PANEL_COVER_RESET)
            compose.waitUntil(10_000) { server().coverPhotoId == null }

            panel(TAG_PANEL_RENAME)
            compose.onNodeWithTag(TAG_ALBUM_RENAME_FIELD).performTextReplacement("Summer")
            compose.onNodeWithTag(TAG_ALBUM_RENAME_CONFIRM).performClick()
            // A rename must reach both the server title and the screen.
            compose.waitUntil(10_000) { server().title == "Summer" }
            compose.waitUntilAtLeastOneExists(hasText("Summer"), 10_000)

            // Settings is checked only for opening its title field; back returns to the album.
            panel(TAG_PANEL_SETTINGS)
            waitFor(TAG_SETTINGS_TITLE_FIELD)
            back()

            panel(TAG_PANEL_DELETE)
            // Confirming the delete returns to the albums list, and the album drops out of the
            // server's list.
            compose.onNodeWithTag(TAG_ALBUM_DELETE_CONFIRM).performClick()
            waitFor(TAG_ALBUMS_SORT)
            compose.waitUntil(10_000) { runBlocking { api.albums() }.none { it.id == album } }
        }
    }
}
