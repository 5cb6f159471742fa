/*
 * Launches MainActivity under Robolectric and checks the albums grid in three tests. The first
 * checks how server albums and phone albums are merged, and what stays on screen while the server
 * cannot be reached. The second checks that sorting reorders the cards and that the choice
 * survives a second launch. The third checks that sign-out clears the stored tokens and ends the
 * session on the server. Each test first prepares state through TestWorld and the app container's
 * API and repositories, then drives the UI by test tags and content descriptions.
 */
package com.torterex.android.ui.albums

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.torterex.android.domain.media.MediaPermissions
import com.torterex.android.domain.model.AlbumSort
import com.torterex.android.domain.model.AlbumSortChoice
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.auth.TAG_AUTH_SUBMIT
import com.torterex.android.ui.common.TAG_USER_AVATAR_IMAGE
import com.torterex.stubs.server.PhotoBackend
import com.torterex.stubs.server.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AlbumsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * These are getters, so each access reads the container of whatever TestWorld.app currently
     * is.
     */
    private val container get() = TestWorld.app.container
    private val api get() = container.api

    /**
     * Runs before each test and grants all-files access on the Robolectric shadow of the
     * application.
     */
    @Before
    fun noAllFilesPrompt() = shadowOf(TestWorld.app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")

    /**
     * The uploaded body is the file name's bytes, so each photo's content equals its name.
     */
    private fun upload(albumId: String, name: String) = runBlocking { api.upload(albumId, name, name.toByteArray().toRequestBody()) }

    @Test
    fun gridJoinsServerAndPhoneAlbumsAndKeepsThemWhenTheServerIsDown() {
        val phone = TestWorld.phone()
        TestWorld.connect()
        TestWorld.signUp()
        // Image and video read permissions are granted before any picture is seeded.
        shadowOf(TestWorld.app).grantPermissions(MediaPermissions.READ_MEDIA_IMAGES, MediaPermissions.READ_MEDIA_VIDEO)
        phone.seedPicture("DCIM/Camera", "a.jpg")
        phone.seedPicture("DCIM/Camera", "b.jpg")
        phone.seedPicture("Pictures/Trip", "c.jpg")
        val holiday = runBlocking { api.createAlbum("Holiday") }
        upload(holiday.id, "h.jpg")
        val tripCopy = runBlocking { api.createAlbum("Trip copy") }
        runBlocking { api.uploadAvatar("me".toByteArray().toRequestBody("image/jpeg".toMediaType())) }
        // Cards are keyed by name. The folders "DCIM/Camera" and "Pictures/Trip" yield albums
        // named "Camera" and "Trip"; getValue throws if either is missing.
        val devices = container.syncRepository.deviceAlbums().associateBy { it.name }
        val camera = devices.getValue("Camera").id
        val trip = devices.getValue("Trip").id
        // Linking Trip to "Trip copy" in copy mode is why the "Trip copy" card is expected to be
        // absent further down.
        runBlocking { container.syncRepository.link(trip, "Trip", tripCopy.id, SyncMode.COPY) }
        // A link whose phone album is gone leaves its server album on the grid.
        val gone = runBlocking { api.createAlbum("Gone") }
        // "gone" is not the id of any seeded phone album, so this link has no phone side.
        runBlocking { container.syncRepository.link("gone", "Gone", gone.id, SyncMode.COPY) }

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasTestTag(TAG_ALBUM_CARD_PREFIX + holiday.id), 10_000)
            // useUnmergedTree is true because these tags sit inside the card. The count matches
            // the single upload into Holiday.
            compose.onNodeWithTag(TAG_ALBUM_COUNT_PREFIX + holiday.id, true).assertTextEquals("1 фото")
            compose.onNodeWithTag(TAG_ALBUM_STORAGE_CLOUD_PREFIX + holiday.id, true).assertExists()
            compose.onNodeWithContentDescription("Holiday").assertExists() // the cover image
            compose.waitUntilAtLeastOneExists(hasTestTag(TAG_DEVICE_ALBUM_CARD_PREFIX + camera), 10_000)
            // Camera holds the two seeded pictures, a.jpg and b.jpg, and has no cloud mark.
            compose.onNodeWithTag(TAG_ALBUM_COUNT_PREFIX + camera, true).assertTextEquals("2 эл.")
            compose.onNodeWithTag(TAG_ALBUM_STORAGE_DEVICE_PREFIX + camera, true).assertExists()
            compose.onNodeWithTag(TAG_ALBUM_STORAGE_CLOUD_PREFIX + camera, true).assertDoesNotExist()
            // The linked server album shows only through its phone album, with the sync line.
            compose.onNodeWithText("→ Trip copy").assertExists()
            compose.onNodeWithTag(TAG_ALBUM_STATUS_PREFIX + trip, true).assert(hasText("Копии", substring = true))
            compose.onNodeWithTag(TAG_ALBUM_CARD_PREFIX + tripCopy.id).assertDoesNotExist()
            compose.onNodeWithTag(TAG_ALBUM_CARD_PREFIX + gone.id).assertExists()
            // The avatar image comes from the uploadAvatar call made before launch.
            compose.waitUntil(10_000) { compose.onAllNodesWithTag(TAG_USER_AVATAR_IMAGE, true).fetchSemanticsNodes().isNotEmpty() }

            // Starts a second server only to take its base URL, then stops it. Requests to that
            // URL then fail, which makes the app go offline.
            val down = StubServer.start().let { s -> s.baseUrl.also { s.stop() } }
            TestWorld.pointAt(down)
            compose.onNodeWithContentDescription("Обновить").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag(TAG_ALBUMS_OFFLINE), 10_000)
            // While offline, the Holiday card loaded earlier stays on the grid.
            compose.onNodeWithTag(TAG_ALBUM_CARD_PREFIX + holiday.id).assertExists()

            // Pointing back at the working server and refreshing makes the offline marker go away.
            TestWorld.pointAt(TestWorld.server.baseUrl)
            compose.onNodeWithContentDescription("Обновить").performClick()
            compose.waitUntilDoesNotExist(hasTestTag(TAG_ALBUMS_OFFLINE), 10_000)
        }
    }

    @Test
    fun sortAndReversedReorderTheGridAndOutliveARestart() {
        TestWorld.signedIn()
        // Resets the stored choice to the default AlbumSortChoice, so no earlier choice affects
        // the first order.
        runBlocking { container.settingsRepository.setChoice(AlbumSortChoice()) }
        // Photo counts are b = 2, A = 0 and c = 1. Titles give A, b, c; reversed gives c, b, A; by
        // photos gives A (0), c (1), b (2).
        val b = runBlocking { api.createAlbum("b") }.id.also { upload(it, "1.jpg"); upload(it, "2.jpg") }
        val a = runBlocking { api.createAlbum("A") }.id
        val c = runBlocking { api.createAlbum("c") }.id.also { upload(it, "3.jpg") }

        fun choose(tag: String) {
            compose.onNodeWithTag(TAG_ALBUMS_SORT).performClick()
            compose.onNodeWithTag(tag).performClick()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits until all three server cards are laid out before the first sort is chosen.
            compose.waitUntil(10_000) { order().size == 3 }
            choose(TAG_ALBUMS_SORT_OPTION_PREFIX + "TITLE")
            compose.waitUntil(5_000) { order() == listOf(a, b, c) }
            choose(TAG_ALBUMS_SORT_REVERSED)
            compose.waitUntil(5_000) { order() == listOf(c, b, a) }
            // The choice is saved in the background; the next start reads what was saved.
            TestWorld.waitUntil { runBlocking { container.settingsRepository.choice.first() } == AlbumSortChoice(AlbumSort.TITLE, true) }
        }
        // A second launch builds a new activity. The grid must come up already reversed by title,
        // read from the saved choice.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { order() == listOf(c, b, a) }
            compose.onNodeWithTag(TAG_ALBUMS_SORT).performClick()
            // Both the title option and the reversed flag show as marked in the reopened sort
            // menu.
            compose.onNodeWithTag(TAG_ALBUMS_SORT_MARKED_PREFIX + "TITLE", true).assertExists()
            compose.onNodeWithTag(TAG_ALBUMS_SORT_MARKED_REVERSED, true).assertExists()
            compose.onNodeWithTag(TAG_ALBUMS_SORT_OPTION_PREFIX + "PHOTOS").performClick()
            compose.waitUntil(5_000) { order() == listOf(a, c, b) } // fewest photos first
        }
    }

    /** The server album ids of the cards, in reading order. */
    private fun order(): List<String> =
        compose.onAllNodes(SemanticsMatcher("album card") {
            // Nodes without a test tag give null and are left out. The matched nodes are then
            // sorted by top edge, then left edge, so a grid reads row by row.
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(TAG_ALBUM_CARD_PREFIX) == true
        }).fetchSemanticsNodes()
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
            .map { it.config[SemanticsProperties.TestTag].removePrefix(TAG_ALBUM_CARD_PREFIX) }

    @Test
    fun signOutClearsTokensEndsTheServerSessionAndOpensAuth() {
        TestWorld.signedIn()
        // The refresh token is captured before sign-out, to be looked up on the server afterwards.
        // The !! fails the test if signedIn left none.
        val refresh = container.tokenStore.refreshToken()!!
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasTestTag(TAG_ALBUMS_SORT), 10_000)
            compose.onNodeWithContentDescription("Выйти").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag(TAG_AUTH_SUBMIT), 10_000)
        }
        // Both tokens are null once the Auth screen is showing.
        assertNull(container.tokenStore.accessToken())
        assertNull(container.tokenStore.refreshToken())
        // The server logout runs in the background: the server drops the session's refresh token.
        val sessions = PhotoBackend::class.java.getDeclaredField("refresh").apply { isAccessible = true }
            .get(TestWorld.server.backend) as Map<*, *>
        // Reads the backend's private "refresh" map by reflection and waits until the captured
        // token is no longer a key in it.
        TestWorld.waitUntil { refresh !in sessions }
    }
}
