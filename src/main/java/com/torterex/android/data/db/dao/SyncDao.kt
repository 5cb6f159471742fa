/*
 * Room access to three sync tables: synced_albums maps a device album to a server album,
 * device_albums holds per-album metadata, and device_assets indexes each asset by assetKey with
 * content hash, state and linked server photo. Each table is read and written through its own
 * queries joined only by id strings. The count queries group device_assets by deviceAlbumId and
 * count distinct content hashes, returning AlbumUploadedCount rows.
 */
package com.torterex.android.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torterex.android.data.db.entity.DeviceAlbumMetaEntity
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.db.entity.SyncedAlbumEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncDao {

    // ─── synced device albums ─────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM synced_albums ORDER BY id")
    fun observeSyncedAlbums(): Flow<List<SyncedAlbumEntity>>

    /** Device albums a server album is backed by. */
    @Query("SELECT * FROM synced_albums WHERE serverAlbumId = :serverAlbumId")
    suspend fun getSyncedAlbumsForServer(serverAlbumId: String): List<SyncedAlbumEntity>

    /**
     * Returns null when this device album has no sync mapping.
     */
    @Query("SELECT * FROM synced_albums WHERE deviceAlbumId = :deviceAlbumId")
    suspend fun getSyncedAlbum(deviceAlbumId: String): SyncedAlbumEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSyncedAlbum(album: SyncedAlbumEntity)

    /**
     * Touches only synced_albums; the album's metadata and indexed assets are removed by
     * deleteAlbumMeta and clearAlbum.
     */
    @Query("DELETE FROM synced_albums WHERE deviceAlbumId = :deviceAlbumId")
    suspend fun deleteSyncedAlbum(deviceAlbumId: String)

    // ─── device albums ────────────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM device_albums ORDER BY name")
    fun observeAlbumMeta(): Flow<List<DeviceAlbumMetaEntity>>

    /**
     * Returns null when no metadata row exists for this id.
     */
    @Query("SELECT * FROM device_albums WHERE id = :deviceAlbumId")
    suspend fun getAlbumMeta(deviceAlbumId: String): DeviceAlbumMetaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAlbumMeta(meta: DeviceAlbumMetaEntity)

    /**
     * Removes only the metadata row; mappings and indexed assets stay.
     */
    @Query("DELETE FROM device_albums WHERE id = :deviceAlbumId")
    suspend fun deleteAlbumMeta(deviceAlbumId: String)

    // ─── indexed assets ──────────────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAssets(assets: List<DeviceAssetEntity>)

    /**
     * Returns null when the key is not indexed.
     */
    @Query("SELECT * FROM device_assets WHERE assetKey = :assetKey")
    suspend fun getAsset(assetKey: String): DeviceAssetEntity?

    @Query("UPDATE device_assets SET state = :state WHERE assetKey = :assetKey")
    suspend fun markState(assetKey: String, state: String)

    /** Content hashes indexed under any other device album. */
    @Query("SELECT DISTINCT contentHash FROM device_assets WHERE deviceAlbumId != :deviceAlbumId")
    suspend fun hashesOutside(deviceAlbumId: String): List<String>

    /**
     * Removes every indexed asset of one device album, whatever its state or server link.
     */
    @Query("DELETE FROM device_assets WHERE deviceAlbumId = :deviceAlbumId")
    suspend fun clearAlbum(deviceAlbumId: String)

    /**
     * Deletes a single asset row; no effect when the key is absent.
     */
    @Query("DELETE FROM device_assets WHERE assetKey = :assetKey")
    suspend fun deleteAsset(assetKey: String)

    /**
     * Without ORDER BY, LIMIT 1 returns any one of the rows sharing the hash, so its assetKey and
     * deviceAlbumId are not fixed when a file is indexed in several places.
     */
    @Query("SELECT * FROM device_assets WHERE contentHash = :contentHash LIMIT 1")
    suspend fun getAssetByHash(contentHash: String): DeviceAssetEntity?

    @Query("SELECT * FROM device_assets WHERE serverPhotoId = :photoId")
    suspend fun getAssetsByServerPhoto(photoId: String): List<DeviceAssetEntity>

    /**
     * Renames every indexed asset linked to a server photo; nothing is deleted from the device.
     * `updatedAt` is left alone.
     */
    @Query("UPDATE device_assets SET displayName = :name WHERE serverPhotoId = :photoId")
    suspend fun updateDisplayNameByServerPhoto(photoId: String, name: String)

    /**
     * Each album id appears once, so ten assets across two albums yield two ids; albums with no
     * indexed assets are absent.
     */
    @Query("SELECT DISTINCT deviceAlbumId FROM device_assets")
    suspend fun indexedAlbumIds(): List<String>

    /**
     * mediaType and displayName compare as text, so with SQLite's default collation uppercase
     * names sort before lowercase ones.
     */
    @Query("SELECT * FROM device_assets WHERE deviceAlbumId = :deviceAlbumId ORDER BY mediaType, displayName")
    suspend fun getAssets(deviceAlbumId: String): List<DeviceAssetEntity>

    /**
     * Flow form of getAssets with the same order; it re-emits on any device_assets change, not
     * only this album's.
     */
    @Query("SELECT * FROM device_assets WHERE deviceAlbumId = :deviceAlbumId ORDER BY mediaType, displayName")
    fun observeAssets(deviceAlbumId: String): Flow<List<DeviceAssetEntity>>

    /** Per-album count of distinct assets the server holds, grouped in SQL. */
    @Query(
        "SELECT deviceAlbumId, COUNT(DISTINCT contentHash) AS count FROM device_assets " +
            "WHERE serverPhotoId IS NOT NULL GROUP BY deviceAlbumId",
    )
    /**
     * Counting distinct hashes means duplicates count once: three linked rows with hashes h1, h1,
     * h2 give count 2; albums with no linked asset are missing from the list, not zero.
     */
    fun observeUploadedCounts(): Flow<List<AlbumUploadedCount>>

    /** Per-album count of distinct assets whose server copy is lost (`ORPHANED`). */
    @Query(
        "SELECT deviceAlbumId, COUNT(DISTINCT contentHash) AS count FROM device_assets " +
            "WHERE state = 'ORPHANED' GROUP BY deviceAlbumId",
    )
    /**
     * The literal 'ORPHANED' must match the state string passed to markState. Albums with none
     * missing are absent.
     */
    fun observeMissingCopyCounts(): Flow<List<AlbumUploadedCount>>
}
