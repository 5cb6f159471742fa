/*
 * Reaches the photo viewer as a user does, from the Albums card through the album grid to a cell.
 * It checks paging and zoom, video playback, panorama dragging, the actions of the photo sheet,
 * and what a viewer-role member can see. Each test seeds albums and uploads through the API before
 * launching. Effects are then checked on screen, on the server (polled with TestWorld.waitUntil),
 * or on Android views found in the activity's view tree. Photo order in an album comes from upload
 * times, which the upload helper spaces apart.
 */
package com.torterex.android.ui.viewer

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.android.ui.TAG_ALL_FILES_PROMPT_DIALOG
import com.torterex.android.ui.album.TAG_ALBUM_GRID
import com.torterex.android.ui.album.TAG_PHOTO_PREFIX
import com.torterex.android.ui.albums.TAG_ALBUM_CARD_PREFIX
import com.torterex.android.ui.photo.TAG_ALBUM_PICKER_OPTION_PREFIX
import com.torterex.android.ui.photo.TAG_ATTR_SAVE
import com.torterex.android.ui.photo.TAG_PHOTO_DELETE_CONFIRM
import com.torterex.android.ui.photo.TAG_PHOTO_RENAME_CONFIRM
import com.torterex.android.ui.photo.TAG_PHOTO_RENAME_FIELD
import com.torterex.android.ui.photo.TAG_SHEET_COPY
import com.torterex.android.ui.photo.TAG_SHEET_COVER
import com.torterex.android.ui.photo.TAG_SHEET_DELETE
import com.torterex.android.ui.photo.TAG_SHEET_DOWNLOAD
import com.torterex.android.ui.photo.TAG_SHEET_MORE
import com.torterex.android.ui.photo.TAG_SHEET_MOVE
import com.torterex.android.ui.photo.TAG_SHEET_SETTINGS
import com.torterex.android.ui.photo.TAG_SHEET_TAG_FIELD
import com.torterex.android.ui.photo.TAG_SHEET_TAG_REMOVE_PREFIX
import com.torterex.android.ui.photo.TAG_SHEET_TAG_SUGGESTION_PREFIX
import com.torterex.android.ui.photo.TAG_SHEET_TITLE
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

/** Jobs 14 and 15: the viewer as the app reaches it (Albums → album → photo) and its sheet's actions. */
@RunWith(RobolectricTestRunner::class)
class ViewerScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so it uses the api of the app TestWorld holds for this test.
     */
    private val api get() = TestWorld.app.container.api

    @Test
    fun opensAtTappedPhotoPagesAndZoomHoldsThePage() {
        TestWorld.signedIn()
        val album = album("Trip")
        // Uploads three 1600×1200 pictures named p0.jpg to p2.jpg and returns their ids in upload
        // order.
        val ids = List(3) { upload(album, "p$it.jpg", jpeg(1600, 1200)) }
        launch {
            openAlbum(album)
            ids.forEach { waitFor(TAG_PHOTO_PREFIX + it) }
            // The repository's order is taken as the pager's order. photos[1] is the middle page,
            // so there is a page on each side of it.
            val photos = runBlocking { TestWorld.app.container.photoRepository.observePhotos(album).first() }
            tapPhoto(photos[1].id)
            title(photos[1].originalFilename)
            // Swiping left moves to the next page, photos[2].
            pager().performTouchInput { swipeLeft() }
            title(photos[2].originalFilename)
            // A double tap zooms the 1600×1200 picture to its natural size; paging stops until it is undone.
            pager().performTouchInput { doubleClick() }
            compose.waitForIdle()
            pager().performTouchInput { swipeRight() }
            compose.waitForIdle()
            // The previous page's name is absent, so the swipe did not page while the picture was
            // zoomed.
            assertTrue(compose.onAllNodesWithText(photos[1].originalFilename).fetchSemanticsNodes().isEmpty())
            // A second double tap undoes the zoom; after that, a swipe right pages back to
            // photos[1].
            pager().performTouchInput { doubleClick() }
            compose.waitForIdle()
            pager().performTouchInput { swipeRight() }
            title(photos[1].originalFilename)
        }
    }

    @Test
    fun videoPlaysAndPanoramaTurnsWithTheFinger() {
        TestWorld.signedIn()
        val album = album("Media")
        // An MP4 file-type box: the server takes it for a video.
        val mp4 = byteArrayOf(0, 0, 0, 0x18) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 0, 0) + "isommp41".toByteArray()
        // The content type is sent as video/mp4 instead of the default image/jpeg.
        val video = upload(album, "clip.mp4", mp4, "video/mp4")
        val pano = upload(album, "pano.jpg", jpeg(400, 200))
        // Tagged through the API before launch. The test then expects this photo to open in a
        // PanoramaView.
        runBlocking { api.addTag(pano, "pano360") }
        launch { scenario ->
            openPhoto(album, video)
            compose.onNodeWithTag(TAG_VIDEO_POSTER).performClick()
            compose.waitForIdle()
            scenario.onActivity {
                // Searches the view tree from the window's decor view for the first VideoView.
                val player = shadowOf(find<VideoView>(it.window.decorView))
                // endsWith checks only the playback path, not the base address in front of it.
                assertTrue(player.videoURIString.endsWith(runBlocking { api.photo(video) }.playbackUrl!!))
                assertEquals(ShadowVideoView.START, player.currentVideoState)
                // Going back returns to the album grid, where the panorama's cell is then waited
                // for.
                it.onBackPressedDispatcher.onBackPressed()
            }
            waitFor(TAG_PHOTO_PREFIX + pano)
            compose.onNodeWithTag(TAG_PHOTO_PREFIX + pano).performClick()
            compose.waitForIdle()
            scenario.onActivity {
                val view = find<PanoramaView>(it.window.decorView)
                // All events share the down time t and are placed at t plus the given offset. y
                // stays at 100, so only horizontal movement is fed in.
                val t = SystemClock.uptimeMillis()
                fun touch(action: Int, x: Float, at: Long) =
                    view.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, x, 100f, 0))
                // A drag from x = 200 to x = 100 over 60 ms, 100 px to the left.
                touch(MotionEvent.ACTION_DOWN, 200f, 0)
                touch(MotionEvent.ACTION_MOVE, 150f, 20)
                touch(MotionEvent.ACTION_MOVE, 100f, 40)
                touch(MotionEvent.ACTION_UP, 100f, 60)
                // Dragged to the left, the camera turns right; the pitch is untouched.
                assertTrue(view.camera.yaw > 0f)
                assertEquals(0f, view.camera.pitch)
                // Two taps at the same point, 100 ms apart (UP at 1050, DOWN at 1150), form a
                // double tap. Afterwards the yaw is expected back at 0.
                touch(MotionEvent.ACTION_DOWN, 100f, 1000)
                touch(MotionEvent.ACTION_UP, 100f, 1050)
                touch(MotionEvent.ACTION_DOWN, 100f, 1150)
                touch(MotionEvent.ACTION_UP, 100f, 1200)
                assertEquals(0f, view.camera.yaw)
            }
        }
    }

    @Test
    fun sheetActionsLandOnTheServer() {
        TestWorld.signedIn()
        val home = album("Home")
        val copies = album("Copies")
        val moved = album("Moved")
        // Only this photo carries EXIF make "Cam" and software "Sw1"; the other has no EXIF set.
        val photo = upload(home, "sea.jpg", jpeg(64, 48, "Cam", "Sw1"))
        val other = upload(home, "hill.jpg", jpeg(64, 48))
        // A random six-character suffix keeps the tag unique to this run. It is put on the other
        // photo so that it appears as a suggestion for this one.
        val known = "sunset-" + UUID.randomUUID().toString().take(6)
        runBlocking { api.addTag(other, known) }
        launch {
            openPhoto(home, photo)
            openSheet()
            // Only the preferred attributes show (make, not software) until all are asked for.
            compose.onNodeWithText("Cam").assertExists()
            assertTrue(compose.onAllNodesWithText("Sw1").fetchSemanticsNodes().isEmpty())
            sheet(TAG_SHEET_MORE).performClick()
            compose.onNodeWithText("Sw1").assertExists()

            // Tapping the suggestion adds the existing tag; the typed tag is sent with the IME
            // action.
            sheet(TAG_SHEET_TAG_SUGGESTION_PREFIX + known).performClick()
            sheet(TAG_SHEET_TAG_FIELD).performTextInput("beach")
            sheet(TAG_SHEET_TAG_FIELD).performImeAction()
            // Polls the server until the photo's tag names are exactly these two.
            TestWorld.waitUntil { tags(photo) == setOf(known, "beach") }
            sheet(TAG_SHEET_TAG_REMOVE_PREFIX + known).performClick()
            TestWorld.waitUntil { tags(photo) == setOf("beach") }

            sheet(TAG_SHEET_TITLE).performClick()
            compose.onNodeWithTag(TAG_PHOTO_RENAME_FIELD).performTextReplacement("shore.jpg")
            compose.onNodeWithTag(TAG_PHOTO_RENAME_CONFIRM).performClick()
            TestWorld.waitUntil { runBlocking { api.photo(photo) }.originalFilename == "shore.jpg" }

            sheet(TAG_SHEET_COVER).performClick()
            TestWorld.waitUntil { runBlocking { api.album(home) }.coverPhotoId == photo }

            sheet(TAG_SHEET_DOWNLOAD).performClick()
            // nextStartedActivity removes each started intent in turn, and the sequence ends at
            // null. The first VIEW intent is taken; none at all throws.
            val view = generateSequence { shadowOf(TestWorld.app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
            // The opened address is the server base followed by the photo's download path.
            assertEquals(TestWorld.server.baseUrl + runBlocking { api.photo(photo) }.downloadUrl, view.dataString)

            sheet(TAG_SHEET_COPY).performClick()
            compose.onNodeWithTag(TAG_ALBUM_PICKER_OPTION_PREFIX + copies).performClick()
            // The copy carries the new name, because the rename came first.
            TestWorld.waitUntil { names(copies) == listOf("shore.jpg") }
            sheet(TAG_SHEET_MOVE).performClick()
            compose.onNodeWithTag(TAG_ALBUM_PICKER_OPTION_PREFIX + moved).performClick()
            TestWorld.waitUntil { names(moved) == listOf("shore.jpg") }
            // After the move only hill.jpg is left in Home, so the move took the photo out of its
            // album.
            assertEquals(listOf("hill.jpg"), names(home))
            // The moved photo leaves the viewer, which now shows the other one.
            title("hill.jpg")

            // The sheet now belongs to hill.jpg; deleting it leaves Home empty.
            openSheet()
            sheet(TAG_SHEET_DELETE).performClick()
            compose.onNodeWithTag(TAG_PHOTO_DELETE_CONFIRM).performClick()
            TestWorld.waitUntil { names(home).isEmpty() }
        }
    }

    @Test
    fun aViewerMemberGetsNoCoverOrDeleteAndReachesAttributeSettings() {
        TestWorld.signedIn()
        val album = album("Shared")
        val photo = upload(album, "kid.jpg", jpeg(64, 48))
        // The test expects the app to run as this newly signed-up account, the one made a viewer
        // of the album below.
        val viewer = TestWorld.signUp("Guest")
        TestWorld.server.addMember(album, viewer, "viewer")
        launch {
            openPhoto(album, photo)
            openSheet()
            // Copy is still offered to a viewer, while cover and delete are absent.
            sheet(TAG_SHEET_COPY).assertExists()
            assertTrue(compose.onAllNodesWithTag(TAG_SHEET_COVER).fetchSemanticsNodes().isEmpty())
            assertTrue(compose.onAllNodesWithTag(TAG_SHEET_DELETE).fetchSemanticsNodes().isEmpty())
            sheet(TAG_SHEET_SETTINGS).performClick()
            // The attribute settings screen counts as reached once its save button exists.
            compose.waitUntil(5_000) { compose.onAllNodesWithTag(TAG_ATTR_SAVE).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    // ---- helpers ----

    private fun album(title: String) = runBlocking { api.createAlbum(title) }.id

    /**
     * Every upload returns the new photo's id. The 5 ms pause follows each upload.
     */
    private fun upload(album: String, name: String, bytes: ByteArray, type: String = "image/jpeg"): String =
        runBlocking { api.upload(album, name, bytes.toRequestBody(type.toMediaType())) }.id
            .also { Thread.sleep(5) } // distinct upload times keep the album's order fixed

    /**
     * Tag names as a set, so their order on the server does not matter.
     */
    private fun tags(photo: String) = runBlocking { api.photo(photo) }.tags.map { it.name }.toSet()

    /**
     * Filenames in the order the server lists the album's photos.
     */
    private fun names(album: String) = runBlocking { api.photos(album) }.photos.map { it.originalFilename }

    /** A real JPEG, with EXIF make and software when given. */
    private fun jpeg(width: Int, height: Int, make: String? = null, software: String? = null): ByteArray {
        // ExifInterface edits a file, so the image goes through a temp file that is deleted after
        // its bytes are read.
        val file = File.createTempFile("viewer", ".jpg")
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file)
        // EXIF is written only when a make is given; the software value is set in the same step.
        if (make != null) ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_MAKE, make)
            setAttribute(ExifInterface.TAG_SOFTWARE, software)
            saveAttributes()
        }
        return file.readBytes().also { file.delete() }
    }

    /**
     * The scenario is closed when the block returns, even if it throws.
     */
    private fun launch(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            block(scenario)
        }

    private fun waitFor(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Albums → the album's card → the photo's cell, as a user gets there; the all-files prompt is put off. */
    private fun openPhoto(album: String, photo: String) {
        openAlbum(album)
        tapPhoto(photo)
    }

    /**
     * The all-files prompt is checked once, after the album card exists. If it is showing, it is
     * dismissed by its text button before the card is tapped.
     */
    private fun openAlbum(album: String) {
        waitFor(TAG_ALBUM_CARD_PREFIX + album)
        if (compose.onAllNodesWithTag(TAG_ALL_FILES_PROMPT_DIALOG).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("暂不").performClick()
        }
        compose.onNodeWithTag(TAG_ALBUM_CARD_PREFIX + album).performClick()
        waitFor(TAG_ALBUM_GRID)
    }

    /**
     * Waits for the cell, taps it, then waits until the viewer's pager is on screen.
     */
    private fun tapPhoto(photo: String) {
        waitFor(TAG_PHOTO_PREFIX + photo)
        compose.onNodeWithTag(TAG_PHOTO_PREFIX + photo).performClick()
        waitFor(TAG_VIEWER_PAGER)
    }

    private fun pager() = compose.onNodeWithTag(TAG_VIEWER_PAGER)

    private fun title(name: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }

    private fun openSheet() {
        // A swipe up on the pager opens the photo's sheet; its title tag marks it as open.
        pager().performTouchInput { swipeUp() }
        waitFor(TAG_SHEET_TITLE)
    }

    /**
     * Waits for the tag, then scrolls the node into view, because the sheet can be longer than the
     * screen.
     */
    private fun sheet(tag: String): SemanticsNodeInteraction {
        waitFor(tag)
        return compose.onNodeWithTag(tag).performScrollTo()
    }

    /**
     * reified lets callers write find<VideoView>(root). If no view of that type exists, it fails
     * with a message naming the type.
     */
    private inline fun <reified T : View> find(root: View): T =
        findOrNull(root, T::class.java) ?: error("no ${T::class.simpleName} on screen")

    /**
     * A depth-first search that checks the view itself before its children, in child order, and
     * returns the first match.
     */
    private fun <T : View> findOrNull(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) findOrNull(view.getChildAt(i), type)?.let { return it }
        return null
    }
}
