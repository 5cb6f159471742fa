/*
 * Runs SyncCoordinator against an in-memory Room database and in-memory device, server and upload
 * queue objects. Each rename, delete, move and enqueue is recorded, so tests can check what
 * reconcile and retarget did and what they left in the index. reconcile acts by the linked album's
 * mode. retarget moves photos to another server album and relinks only after checking that they
 * landed. The Mutex is also handed to RestoreManager in the last test, which checks that a restore
 * waits while a reconcile holds it.
 */
package com.torterex.android.data.sync

import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.torterex.android.data.db.GaloDatabase
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.db.entity.SyncedAlbumEntity
import com.torterex.android.domain.model.MediaKind
import com.torterex.android.domain.model.SyncMode
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncCoordinatorTest {
    /**
     * allowMainThreadQueries lets the runBlocking helpers use the DAO from the test thread. JUnit
     * builds a new instance for each test, so each test starts with an empty database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), GaloDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.syncDao()
    /**
     * Assets the device reports; assets() returns them for any album id.
     */
    private val device = mutableListOf<LocalAsset>()
    /** Server album id → content hash → photo id; a missing album is unreachable. */
    private val server = mutableMapOf<String, MutableMap<String, String>>()
    /**
     * Server calls in order, compared as strings.
     */
    private val calls = mutableListOf<String>()
    /**
     * Keys passed to enqueue. isPending reads this same list, so a queued asset counts as pending
     * on later reconciles.
     */
    private val queued = mutableListOf<String>()
    /**
     * When false, movePhotos records the call but moves nothing, so a retarget's check finds the
     * photos missing.
     */
    private var movesLand = true
    /**
     * Returned by every offload; a test sets it before reconciling in MOVE mode.
     */
    private var offloadResult: OffloadResult = OffloadResult.Done
    /**
     * Shared by the coordinator and, in the last test, by RestoreManager.
     */
    private val lock = Mutex()

    private val remote = object : SyncRemote {
        // Returns a copy of the album's hash → photo map. An album missing from server throws
        // IOException, which reconcile lets through.
        override suspend fun serverChecksums(serverAlbumId: String) = server[serverAlbumId]?.toMap() ?: throw IOException("unreachable")
        override suspend fun renamePhoto(photoId: String, newName: String) { calls += "rename $photoId $newName" }
        override suspend fun deletePhoto(photoId: String) { calls += "delete $photoId" }
        override suspend fun movePhotos(photoIds: List<String>, serverAlbumId: String) {
            calls += "move $photoIds"
            if (!movesLand) return
            // Moves every entry whose photo id is listed from any album into the target one.
            // filter builds a list first, so removing entries does not disturb the iteration.
            for (album in server.values) album.entries.filter { it.value in photoIds }.forEach {
                album.remove(it.key)
                server.getValue(serverAlbumId)[it.key] = it.value
            }
        }
    }
    private val coordinator = SyncCoordinator(
        dao,
        object : LocalAssetProvider {
            override suspend fun assets(deviceAlbumId: String) = device.toList()
            // No stream is ever opened, so nothing here reads file bytes.
            override fun openStream(uri: String) = null
            // No content counts as living outside the album.
            override suspend fun hashesOutside(deviceAlbumId: String) = emptySet<String>()
        },
        remote,
        object : SyncUploadQueue {
            override suspend fun isPending(assetKey: String) = assetKey in queued
            override suspend fun enqueue(deviceAlbumId: String, serverAlbumId: String, asset: LocalAsset, mode: SyncMode) { queued += asset.assetKey }
        },
        object : AssetOffloader {
            override suspend fun offload(asset: DeviceAssetEntity, liveServerPhotoIds: Set<String>) = offloadResult
        },
        lock,
    )

    @After fun close() = db.close()

    /**
     * Links device album "cam" to serverAlbumId with mode. The upsert replaces the earlier link,
     * so a test can relink midway.
     */
    private fun link(serverAlbumId: String, mode: SyncMode) = runBlocking {
        dao.upsertSyncedAlbum(SyncedAlbumEntity("cam", "Camera", serverAlbumId, mode.name, 0))
    }

    /**
     * The name defaults to key.jpg, so passing another name makes the device name differ from the
     * indexed one.
     */
    private fun onDevice(key: String, hash: String, name: String = "$key.jpg") { device += LocalAsset(key, 0, name, "image/jpeg", MediaKind.IMAGE, hash) }

    /**
     * Writes an index row pairing key with a server photo and hash, as after an earlier sync; the
     * indexed name is always key.jpg.
     */
    private fun indexed(key: String, photo: String, hash: String, state: String = "UPLOADED") = runBlocking {
        dao.upsertAssets(listOf(DeviceAssetEntity(key, "cam", 0, "", "$key.jpg", "image/jpeg", 0, 0, hash, photo, null, state)))
    }

    /**
     * Index state of key, or null when it has no row.
     */
    private fun state(key: String) = runBlocking { dao.getAsset(key)?.state }

    @Test fun reconcileAppliesThePlanAndReflectsServerState() = runBlocking {
        link("s1", SyncMode.COPY)
        // The server album s1 holds four photos, keyed by hash.
        server["s1"] = mutableMapOf("h1" to "p1", "h2" to "p2", "h3" to "p3", "h4" to "p4")
        // new has no index row but its hash h2 is on the server, so it is linked to p2 instead of
        // uploaded.
        onDevice("new", "h2")
        // fresh's hash h9 is unknown to the server, so it is queued.
        onDevice("fresh", "h9")
        // The device name differs from the indexed renamed.jpg, so p4 is renamed on the server and
        // in the index.
        onDevice("renamed", "h4", "holiday.jpg"); indexed("renamed", "p4", "h4")
        // gone is indexed but no longer on the device, so p1 is deleted and the row removed.
        indexed("gone", "p1", "h1")
        // back is ORPHANED but its photo p3 is on the server, so it becomes PREVIEW again. lost is
        // a PREVIEW whose photo p8 is not on the server, so it becomes ORPHANED.
        onDevice("back", "small"); indexed("back", "p3", "h3", "ORPHANED")
        onDevice("lost", "small"); indexed("lost", "p8", "h8", "PREVIEW")

        assertTrue(coordinator.reconcile("cam"))
        // The second run must add nothing, because calls and queued are checked after both runs;
        // fresh is pending by then and the rest are settled.
        assertTrue(coordinator.reconcile("cam"))
        assertEquals(listOf("rename p4 holiday.jpg", "delete p1"), calls)
        assertEquals(listOf("fresh"), queued)
        assertEquals("p2" to "UPLOADED", dao.getAsset("new")?.let { it.serverPhotoId to it.state })
        assertEquals("holiday.jpg", dao.getAsset("renamed")?.displayName)
        assertEquals(null, dao.getAsset("gone"))
        assertEquals("PREVIEW", state("back"))
        assertEquals("ORPHANED", state("lost"))
    }

    @Test fun modesDecideWhatReconcileTouches() = runBlocking {
        server["s1"] = mutableMapOf("h1" to "p1", "h2" to "p2")
        onDevice("linked", "h1")
        onDevice("kept", "h2"); indexed("kept", "p2", "h2")
        // In DISABLED mode, reconcile returns false and writes no row, even for an asset whose
        // hash matches a server photo.
        link("s1", SyncMode.DISABLED)
        assertFalse(coordinator.reconcile("cam"))
        assertEquals(null, state("linked"))

        // The album "gone" has no entry in server, so fetching its checksums throws, and the
        // failed reconcile leaves the index empty.
        link("gone", SyncMode.COPY)
        assertTrue(runCatching { coordinator.reconcile("cam") }.isFailure)
        assertEquals(null, state("linked"))

        link("s1", SyncMode.MOVE)
        // In MOVE mode, with an offloader that asks for delete consent, both the newly linked
        // asset and the already indexed one end up AWAITING_FREE.
        offloadResult = OffloadResult.NeedsDeleteConsent(emptyList())
        assertTrue(coordinator.reconcile("cam"))
        assertEquals("AWAITING_FREE", state("linked"))
        assertEquals("AWAITING_FREE", state("kept"))
        // Linking and offloading make no server call and queue no upload.
        assertEquals(emptyList<String>(), calls + queued)
    }

    @Test fun retargetMovesAndVerifiesBeforeRelinking() = runBlocking {
        link("old", SyncMode.COPY)
        onDevice("a", "h1"); indexed("a", "p1", "h1")
        onDevice("b", "h2"); indexed("b", "p2", "h2")
        onDevice("c", "h3"); indexed("c", "p3", "h3")
        // Only c's content, h3, is already in the target album. The source album "old" has no
        // server entry yet.
        server["new"] = mutableMapOf("h3" to "p3")
        fun linkedTo() = runBlocking { dao.getSyncedAlbum("cam")?.serverAlbumId }

        // The first retarget is refused without any move call, since none is recorded for it.
        assertTrue(coordinator.retarget("cam", "Camera", "new", SyncMode.COPY) is RetargetResult.Refused)
        server["old"] = mutableMapOf("h1" to "p1", "h2" to "p2")
        movesLand = false
        // The moves are recorded but do not land, so the check finds p1 and p2 absent from the new
        // album. The refusal message gives that count, 2, and the link stays on "old".
        assertEquals(RetargetResult.Refused("В новый альбом не перенеслось фото: 2."), coordinator.retarget("cam", "Camera", "new", SyncMode.COPY))
        assertEquals("old", linkedTo())

        movesLand = true
        // Now the moves land, so the link switches to "new" and takes the new mode.
        assertEquals(RetargetResult.Linked(strandedCopies = 1), coordinator.retarget("cam", "Camera", "new", SyncMode.MOVE))
        assertEquals("new", linkedTo())
        assertEquals(SyncMode.MOVE.name, dao.getSyncedAlbum("cam")?.mode)
        // Each of the two later retargets moves only the photos listed in "old", p1 and p2; p3 is
        // never moved.
        assertEquals(listOf("move [p1, p2]", "move [p1, p2]"), calls)
    }

    @Test fun restoreWritesInPlaceOnlyWhileNoReconcileHoldsTheLock() = runBlocking {
        // The asset's URI points at this temp file, which holds preview bytes until the restore
        // rewrites it.
        val file = File.createTempFile("original", ".jpg").apply { writeText("preview") }
        dao.upsertAssets(listOf(DeviceAssetEntity("a", "cam", 0, Uri.fromFile(file).toString(), "a.jpg", "image/jpeg", 0, 0, "h", "p1", null, "PREVIEW")))
        // Returns the same "original" bytes for any photo id.
        val restore = RestoreManager(ApplicationProvider.getApplicationContext(), dao, object : OriginalFetcher {
            override suspend fun fetch(photoId: String) = "original".toByteArray()
        }, lock)
        lock.lock() // as a reconcile does
        // Runs on Dispatchers.Default, so the restore can block on the lock while this runBlocking
        // thread goes on.
        val restored = async(Dispatchers.Default) { restore.restore(dao.getAssets("cam")) }
        // After one second the restore has still not finished, and the file and row are untouched,
        // so it waits for the lock before writing.
        assertNull(withTimeoutOrNull(1_000) { restored.await() })
        assertEquals("preview" to "PREVIEW", file.readText() to state("a"))
        lock.unlock()
        // After unlock the restore completes: one asset is restored, the file is rewritten in
        // place and the row becomes LOCAL.
        assertEquals(1, restored.await().restored)
        assertEquals("original" to "LOCAL", file.readText() to state("a"))
    }
}
