/*
 * Room database for upload jobs, cached server albums and photos, and the device-album sync index,
 * with one DAO per area. Room generates the DAO bodies, and create opens the database file by name
 * with destructive fallback on version change.
 */
package com.torterex.android.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.torterex.android.data.db.dao.AlbumDao
import com.torterex.android.data.db.dao.PhotoDao
import com.torterex.android.data.db.dao.SyncDao
import com.torterex.android.data.db.dao.UploadDao
import com.torterex.android.data.db.entity.AlbumEntity
import com.torterex.android.data.db.entity.DeviceAlbumMetaEntity
import com.torterex.android.data.db.entity.DeviceAssetEntity
import com.torterex.android.data.db.entity.PhotoEntity
import com.torterex.android.data.db.entity.SyncedAlbumEntity
import com.torterex.android.data.db.entity.UploadJobEntity

/**
 * With destructive fallback, raising this version from 3 wipes all six tables, queued uploads
 * included, on the next open; exportSchema false means Room writes no schema file.
 */
@Database(
    entities = [
        UploadJobEntity::class,
        AlbumEntity::class,
        PhotoEntity::class,
        SyncedAlbumEntity::class,
        DeviceAlbumMetaEntity::class,
        DeviceAssetEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class GaloDatabase : RoomDatabase() {
    abstract fun uploadDao(): UploadDao
    abstract fun albumDao(): AlbumDao
    abstract fun photoDao(): PhotoDao
    abstract fun syncDao(): SyncDao

    companion object {
        private const val NAME = "galo.db"

        /**
         * Builds on the application context so no Activity is held; each call makes a new database
         * object over the same file.
         */
        fun create(context: Context): GaloDatabase = Room
            .databaseBuilder(context.applicationContext, GaloDatabase::class.java, NAME)
            // A schema change drops and recreates the database.
            .fallbackToDestructiveMigration()
            .build()
    }
}
