@file:JvmName("DeviceAlbumViewModelKt")

package com.torterex.android.ui.devicealbum

import com.torterex.android.data.db.entity.DeviceAssetEntity

/** 状态为 PREVIEW 且有 serverPhotoId 的媒体:mediaStoreId → serverPhotoId 的映射。 */
internal fun serverOriginalsByMediaId(assets: List<DeviceAssetEntity>): Map<Long, String> =
    assets
        .filter { it.state == "PREVIEW" && it.serverPhotoId != null }
        .associate { it.mediaStoreId to it.serverPhotoId!! }

/** 状态为 ORPHANED 的媒体 mediaStoreId 集合。 */
internal fun orphanedMediaIds(assets: List<DeviceAssetEntity>): Set<Long> =
    assets
        .filter { it.state == "ORPHANED" }
        .map { it.mediaStoreId }
        .toSet()
