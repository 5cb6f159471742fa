package com.torterex.android.data.sync

import com.torterex.android.data.db.entity.DeviceAssetEntity

/**
 * Выгружает локальные байты одного ассета [DeviceAssetEntity] с учётом множества
 * живых серверных id фото и сообщает итог через [OffloadResult].
 */
interface AssetOffloader {
    suspend fun offload(asset: DeviceAssetEntity, liveServerPhotoIds: Set<String>): OffloadResult
}
