package com.torterex.android.ui.devicealbum

import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentUris
import android.net.Uri
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.torterex.android.data.sync.ContentHash
import com.torterex.android.data.sync.ProvenanceStamp
import com.torterex.android.data.sync.SyncScheduler
import com.torterex.android.data.upload.UploadScheduler
import com.torterex.android.domain.media.MediaPermissions
import com.torterex.android.domain.model.DeviceAlbumMeta
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.TAG_ALL_FILES_PROMPT_DIALOG
import com.torterex.android.ui.album.TAG_ALBUM_DELETE_CONFIRM
import com.torterex.android.ui.album.TAG_ALBUM_RENAME_CONFIRM
import com.torterex.android.ui.album.TAG_ALBUM_RENAME_FIELD
import com.torterex.android.ui.albums.TAG_ALBUMS_AVATAR
import com.torterex.android.ui.albums.TAG_DEVICE_ALBUM_CARD_PREFIX
import com.torterex.android.ui.panel.TAG_PANEL_COVER_PICK
import com.torterex.android.ui.panel.TAG_PANEL_DELETE
import com.torterex.android.ui.panel.TAG_PANEL_RENAME
import com.torterex.android.ui.photo.TAG_ALBUM_PICKER
import com.torterex.android.ui.photo.TAG_ALBUM_PICKER_OPTION_PREFIX
import com.torterex.android.ui.photo.TAG_SHEET_DELETE
import com.torterex.android.ui.photo.TAG_SHEET_TAG_FIELD
import com.torterex.android.ui.photo.TAG_SHEET_TITLE
import com.torterex.stubs.phone.PhoneMediaStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 19 to 22 on the phone album screen as the app reaches it (Albums, then a phone album's card), with
 * camera pictures on the phone stand-in and the server stand-in behind. WorkManager is the test one: the
 * sync and upload workers run as the app schedules them, the uploads once the test brings the network.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceAlbumScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var phone: PhoneMediaStore
    private var scenario: ActivityScenario<MainActivity>? = null
    private val container get() = TestWorld.app.container

    @Before
    fun setUp() {
        phone = TestWorld.phone().apply { grantConsent = true }
        val app = TestWorld.app
        shadowOf(app).grantPermissions(MediaPermissions.READ_MEDIA_IMAGES, MediaPermissions.READ_MEDIA_VIDEO)
        // Without all-files access, changing the camera's pictures takes the user's consent.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:manage_external_storage", app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED,
        )
        TestWorld.connect()
        TestWorld.signUp()
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    @Test
    fun phoneAlbumShowsItsItemsKeepsNameAndCoverAndIsDeletedWithConsent() {
        val (a, b) = seed("a.jpg", "b.jpg")
        val id = openAlbum()
        wait(TAG_DEVICE_ITEM_PREFIX + ContentUris.parseId(a))
        wait(TAG_DEVICE_ITEM_PREFIX + ContentUris.parseId(b))

        tap(TAG_DEVICE_ALBUM_PANEL_OPEN)
        tap(TAG_PANEL_RENAME, scroll = true)
        compose.onNodeWithTag(TAG_ALBUM_RENAME_FIELD).performTextReplacement("Trip")
        tap(TAG_ALBUM_RENAME_CONFIRM)
        // Each change rewrites the whole row: the cover is picked once the name is stored, as a user would.
        TestWorld.waitUntil { meta(id)?.displayName == "Trip" }
        tap(TAG_PANEL_COVER_PICK, scroll = true)
        tap(TAG_DEVICE_COVER_OPTION_PREFIX + ContentUris.parseId(b))
        // The cover is set after the name, and neither loses the other.
        TestWorld.waitUntil { meta(id) == DeviceAlbumMeta(id, "Trip", b.toString()) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Trip").fetchSemanticsNodes().isNotEmpty() }

        tap(TAG_PANEL_DELETE, scroll = true)
        tap(TAG_ALBUM_DELETE_CONFIRM)
        allowConsent(1)
        // Forgotten before the screen leaves (its view model's end would cancel the forgetting).
        TestWorld.waitUntil { meta(id) == null }
        wait(TAG_ALBUMS_AVATAR)
        assertEquals("create_delete_request", phone.consents.single().method)
        assertTrue(container.syncRepository.deviceItems(id).isEmpty())
    }

    @Test
    fun copyIntoNewServerAlbumUploadsSyncsNewItemsRetargetsUnlinksAndLinksAgain() {
        val uris = seed("a.jpg", "b.jpg").toMutableList()
        val archive = runBlocking { container.api.createAlbum("Archive") }.id
        val id = openAlbum()
        tap(TAG_DEVICE_SYNC_OPEN)
        tap(MODE_PREFIX + SyncMode.COPY.name)
        // No server album yet: the picker asks for one; a new one is made by name instead.
        wait(TAG_ALBUM_PICKER)
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithTag(TAG_DEVICE_NEW_ALBUM_FIELD).performTextInput("Backup")
        tap(TAG_DEVICE_NEW_ALBUM_CREATE)
        TestWorld.waitUntil { link(id)?.serverAlbumId.orEmpty().isNotBlank() }
        val backup = link(id)!!.serverAlbumId
        online { serverHashes(backup).keys == uris.map(::hash).toSet() }

        // A new picture on the phone: the media change runs SyncWorker, which queues its upload.
        uris += phone.seedPicture(CAMERA, "c.jpg")
        // The worker records each upload once the server holds it.
        online { serverHashes(backup).keys == uris.map(::hash).toSet() && assets(id).map { it.state } == List(uris.size) { "UPLOADED" } }

        tapInSheet(TAG_DEVICE_PICK_SERVER_ALBUM)
        tap(TAG_ALBUM_PICKER_OPTION_PREFIX + archive)
        TestWorld.waitUntil { link(id)?.serverAlbumId == archive }
        assertEquals(uris.map(::hash).toSet(), serverHashes(archive).keys)
        assertTrue(serverHashes(backup).isEmpty())

        // With Archive gone from the server its photos can't be moved on: the refusal shows, the link stays.
        runBlocking { container.api.deleteAlbum(archive) }
        tapInSheet(TAG_DEVICE_PICK_SERVER_ALBUM)
        tap(TAG_ALBUM_PICKER_OPTION_PREFIX + backup)
        wait(TAG_DEVICE_NOTICE)
        assertEquals(archive, link(id)?.serverAlbumId)
        compose.onNodeWithText("OK").performClick()

        tapInSheet(TAG_DEVICE_UNLINK)
        TestWorld.waitUntil { link(id) == null }
        assertEquals(3, container.syncRepository.deviceItems(id).size)
        // Unlinked, the sheet shows sync as off, and copies link again through the album picker.
        compose.waitUntil(10_000) {
            compose.onAllNodes(isSelected() and hasParent(hasTestTag(MODE_PREFIX + SyncMode.DISABLED.name)))
                .fetchSemanticsNodes().isNotEmpty()
        }
        tapInSheet(MODE_PREFIX + SyncMode.COPY.name)
        tap(TAG_ALBUM_PICKER_OPTION_PREFIX + backup)
        TestWorld.waitUntil { link(id)?.let { it.serverAlbumId == backup && it.mode == SyncMode.COPY.name } == true }
    }

    @Test
    fun moveReplacesOriginalsByStampedPreviewsAndRestoreBringsThemBack() {
        val uris = seed("a.jpg", "b.jpg")
        val originals = uris.map { ContentHash.sha256(bytes(it)) }
        val (id, vault) = movedAndFreed(uris.size)
        val onServer = serverHashes(vault)
        for ((uri, original) in uris.zip(originals)) {
            val stamp = ProvenanceStamp.read(TestWorld.app, uri)!!
            assertEquals(vault, stamp.serverAlbumId)
            assertEquals(onServer[original], stamp.serverPhotoId)
            assertEquals(original, stamp.originalHash)
            assertNotEquals(original, hash(uri))
        }

        // Back to copies (in move mode the next sync offloads restored originals again), once the
        // background sync is idle; the sync that the first restored file starts may restore others too.
        settle()
        tapInSheet(MODE_PREFIX + SyncMode.COPY.name)
        TestWorld.waitUntil { link(id)?.mode == SyncMode.COPY.name }
        tapInSheet(TAG_DEVICE_RESTORE)
        TestWorld.waitUntil { assets(id).all { it.state == "LOCAL" } }
        assertEquals(originals, uris.map(::hash))
    }

    @Test
    fun viewerSheetTagsTheServerCopyAndAnOrphanIsDeletedFromThePhone() {
        val (a, b) = seed("a.jpg", "b.jpg")
        val (id, vault) = movedAndFreed(2)
        val photoA = assets(id).first { it.mediaStoreId == ContentUris.parseId(a) }.serverPhotoId!!
        reopen(id)

        openSheet(a)
        wait(TAG_SHEET_TAG_FIELD) // the server copy's sheet comes once its photo has loaded
        compose.onNodeWithTag(TAG_SHEET_TAG_FIELD).performTextInput("sea")
        compose.onNodeWithTag(TAG_SHEET_TAG_FIELD).performImeAction()
        TestWorld.waitUntil { runBlocking { container.api.photo(photoA) }.tags.any { it.name == "sea" } }
        tap(TAG_SHEET_DELETE, scroll = true)
        TestWorld.waitUntil { photoA !in serverHashes(vault).values }

        // Back in the album the sync check finds the server copy gone: the preview is an orphan.
        compose.onNodeWithContentDescription("Back").performClick()
        reopen(id)
        wait(TAG_DEVICE_ITEM_ORPHAN_PREFIX + ContentUris.parseId(a))
        openSheet(a)
        tap(TAG_SHEET_DELETE, scroll = true)
        allowConsent(2)
        TestWorld.waitUntil { assets(id).none { it.mediaStoreId == ContentUris.parseId(a) } }
        assertEquals(listOf(ContentUris.parseId(b)), container.syncRepository.deviceItems(id).map { it.id })
    }

    /** Move mode into a new server album "Vault" through the sync sheet; once the uploads ran, frees the
     *  space with the user's consent. Returns the phone album's id and Vault's, the items now previews. */
    private fun movedAndFreed(count: Int): Pair<String, String> {
        val vault = runBlocking { container.api.createAlbum("Vault") }.id
        val id = openAlbum()
        tap(TAG_DEVICE_SYNC_OPEN)
        tap(MODE_PREFIX + SyncMode.MOVE.name)
        tap(TAG_DEVICE_MODE_CONFIRM)
        wait(TAG_ALBUM_PICKER_OPTION_PREFIX + vault)
        tap(TAG_ALBUM_PICKER_OPTION_PREFIX + vault)
        // Uploaded, but the camera's pictures can't be rewritten without the user's consent.
        online { assets(id).count { it.state == "AWAITING_FREE" } == count }
        tapInSheet(TAG_DEVICE_FREE_SPACE)
        allowConsent(1)
        TestWorld.waitUntil { assets(id).all { it.state == "PREVIEW" } }
        return id to vault
    }

    /** Starts the app on Albums, waves off the all-files prompt and opens the phone album [CAMERA]. */
    private fun openAlbum(): String {
        val id = container.syncRepository.deviceAlbums().first { it.relativePath == "$CAMERA/" }.id
        scenario = ActivityScenario.launch(MainActivity::class.java)
        wait(TAG_ALL_FILES_PROMPT_DIALOG)
        compose.onNodeWithText("暂不").performClick()
        tap(TAG_DEVICE_ALBUM_CARD_PREFIX + id)
        wait(TAG_DEVICE_ALBUM_GRID)
        return id
    }

    /** Leaves the phone album for Albums and opens it again (a new view model, whose load runs a sync check). */
    private fun reopen(id: String) {
        compose.onNodeWithContentDescription("Назад").performClick()
        tap(TAG_DEVICE_ALBUM_CARD_PREFIX + id)
        wait(TAG_DEVICE_ALBUM_GRID)
    }

    /** Opens [item] in the device viewer and swipes its sheet up. */
    private fun openSheet(item: Uri) {
        tap(TAG_DEVICE_ITEM_PREFIX + ContentUris.parseId(item))
        wait(TAG_DEVICE_VIEWER_PAGER)
        compose.onNodeWithTag(TAG_DEVICE_VIEWER_PAGER).performTouchInput { swipeUp() }
        wait(TAG_SHEET_TITLE)
    }

    /** The user allows MediaStore's dialog (the phone stand-in answers it as it is raised), and its result
     *  comes back to the launcher that raised it. */
    private fun allowConsent(count: Int) {
        TestWorld.waitUntil { phone.consents.size == count }
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.callOnActivityResult(shadow.lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        }
    }

    /** Waits for [condition] with the network up for the uploads queued so far (the test driver meets
     *  their constraints, as a connection would). */
    private fun online(condition: () -> Boolean) = TestWorld.waitUntil(20_000) {
        val driver = WorkManagerTestInitHelper.getTestDriver(TestWorld.app)!!
        WorkManager.getInstance(TestWorld.app).getWorkInfosByTag(UploadScheduler.TAG_UPLOAD).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { driver.setAllConstraintsMet(it.id) }
        condition()
    }

    /** Waits until no worker runs or waits to run (the periodic sync aside). */
    private fun settle() = TestWorld.waitUntil {
        WorkManager.getInstance(TestWorld.app).getWorkInfosByTag(UploadScheduler.TAG_UPLOAD).get()
            .plus(WorkManager.getInstance(TestWorld.app).getWorkInfosForUniqueWork(SyncScheduler.UNIQUE_NOW).get())
            .all { it.state.isFinished }
    }

    private fun seed(vararg names: String) = names.map { phone.seedPicture(CAMERA, it) }

    private fun bytes(uri: Uri) = TestWorld.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun hash(uri: Uri) = ContentHash.sha256(bytes(uri))

    private fun serverHashes(albumId: String) = runBlocking { container.api.albumChecksums(albumId) }

    private fun assets(id: String) = runBlocking { container.syncRepository.assets(id) }

    private fun link(id: String) = runBlocking { container.syncRepository.currentLink(id) }

    private fun meta(id: String) = runBlocking { container.syncRepository.albumMeta(id) }

    /** Unmerged: the grid cells' marks are tagged inside their clickable cell. */
    private fun exists(tag: String) =
        compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun wait(tag: String) = compose.waitUntil(10_000) { exists(tag) }

    private fun tap(tag: String, scroll: Boolean = false) {
        wait(tag)
        compose.onNodeWithTag(tag).apply { if (scroll) performScrollTo() }.performClick()
    }

    /** Scrolls the sync sheet's list to [tag] and taps it. */
    private fun tapInSheet(tag: String) {
        compose.onNodeWithTag(TAG_DEVICE_SYNC_SHEET).performScrollToNode(hasTestTag(tag))
        tap(tag)
    }

    private companion object {
        const val CAMERA = "DCIM/Camera"
        /** syncModeItems tags each mode's row with this prefix and the mode's name. */
        const val MODE_PREFIX = "sync_mode_"
    }
}
