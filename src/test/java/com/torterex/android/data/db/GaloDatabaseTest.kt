/*
 * Runs the Room DAOs against an in-memory GaloDatabase, built per test instance and closed after
 * each test, checking their filters and ordering on a few seeded rows. The upload test seeds one
 * job per status, the device test five assets over two albums, and the cache test albums and
 * photos with tied or missing dates. Main-thread queries are allowed because the DAOs are called
 * from runBlocking on the test thread.
 */
package com.torterex.android.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.torterex.android.data.db.dao.AlbumUploadedCount
import com.torterex.android.data.db.entity.AlbumEntity
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.db.entity.PhotoEntity
import com.torterex.android.data.db.entity.UploadJobEntity
import com.torterex.android.domain.model.UploadStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GaloDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), GaloDatabase::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    @Test fun uploadQueueQueriesMatchTheStatusesTheAppStores() = runBlocking {
        val dao = db.uploadDao()
        // Only id, status, time and kind vary; deviceAlbumId is set only for sync jobs.
        fun job(id: String, status: UploadStatus, at: Long, kind: String = "upload") = UploadJobEntity(
            id, "album", "content://media/$id", "$id.jpg", "image/jpeg", 1, status.name, 0, null, 0, false, at, null,
            deviceAlbumId = "cam".takeIf { kind == "sync" }, kind = kind,
        )
        dao.upsert(job("queued", UploadStatus.QUEUED, 3))
        dao.upsert(job("running", UploadStatus.RUNNING, 2, kind = "sync"))
        dao.upsert(job("done", UploadStatus.SUCCESS, 1, kind = "sync"))
        dao.upsert(job("failed", UploadStatus.ERROR, 4))

        dao.resetRunning()
        // The RUNNING job, reset to QUEUED, comes before queued, as times 2 then 3; the SUCCESS
        // and ERROR jobs are left out.
        assertEquals(listOf("running" to "QUEUED", "queued" to "QUEUED"), dao.getPending().map { it.id to it.status })
        // Only sync jobs appear: done (time 1) before running (time 2).
        assertEquals(listOf("done", "running"), dao.observeSyncJobs().first().map { it.id })
        dao.clearCompleted()
        // Only the SUCCESS job is gone; the ERROR job stays, and the order follows times 2, 3, 4.
        assertEquals(listOf("running", "queued", "failed"), dao.observeAll().first().map { it.id })
    }

    @Test fun deviceIndexCountsDistinctContentPerAlbum() = runBlocking {
        val dao = db.syncDao()
        fun asset(key: String, album: String, hash: String, photo: String?, state: String) =
            DeviceAssetEntity(key, album, 0, "content://media/$key", key, "image/jpeg", 0, 0, hash, photo, null, state)
        dao.upsertAssets(listOf(
            asset("cam/1", "cam", "A", "p1", "UPLOADED"),
            asset("cam/2", "cam", "A", "p1", "UPLOADED"),
            asset("cam/3", "cam", "B", "p2", "ORPHANED"),
            asset("cam/4", "cam", "C", null, "LOCAL"),
            asset("dl/1", "dl", "D", null, "LOCAL"),
        ))
        // cam's four assets hold three hashes, with cam/1 and cam/2 sharing A; dl, whose only
        // asset is LOCAL, appears in neither count.
        assertEquals(listOf(AlbumUploadedCount("cam", 2)), dao.observeUploadedCounts().first())
        assertEquals(listOf(AlbumUploadedCount("cam", 1)), dao.observeMissingCopyCounts().first())
        // Asked for cam, the result holds dl's hash D and none of cam's.
        assertEquals(listOf("D"), dao.hashesOutside("cam"))
        dao.updateDisplayNameByServerPhoto("p1", "new.jpg")
        // Both assets linked to server photo p1 take the new name.
        assertEquals(listOf("new.jpg", "new.jpg"), dao.getAssetsByServerPhoto("p1").map { it.displayName })
    }

    @Test fun cachedAlbumsAndPhotosComeNewestFirst() = runBlocking {
        fun album(id: String, name: String, created: String) = AlbumEntity(id, name, "", "u", null, null, null, 0, 0, null, created)
        db.albumDao().upsertAll(listOf(album("a", "B", "2024-01-01"), album("b", "A", "2024-01-01"), album("c", "C", "2025-01-01")))
        // c, the newest, comes first; a and b share a date and the tie ends with b first.
        assertEquals(listOf("c", "b", "a"), db.albumDao().getAll().map { it.id })

        fun photo(id: String, takenAt: String?, created: String) = PhotoEntity(
            id, "a", "$id.jpg", "image", null, 0, 0, 0, 0, takenAt, "", isPanorama = false, thumbUrl = null,
            mediumUrl = null, previewUrl = null, playbackUrl = null, originalUrl = null, downloadUrl = null, createdAt = created,
        )
        db.photoDao().upsertAll(listOf(photo("old", "2020-01-01", "2025-03-01"), photo("new", null, "2025-02-01"), photo("mid", "2023-01-01", "2025-01-01")))
        // Ordering by created alone would put old first (2025-03-01); the expected order matches
        // taken dates instead, with new, which has none, first.
        assertEquals(listOf("new", "mid", "old"), db.photoDao().getForAlbum("a").map { it.id })
    }
}
