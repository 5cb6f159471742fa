/*
 * Builds the flat display model for the photo detail sheet from either a server photo or a device
 * media item. Server photos get EXIF rows filtered by the visible-key set unless showAll is set,
 * and cover and delete permissions come from the role. Device media gets no EXIF rows, tags or
 * actions.
 */
package com.torterex.android.ui.photo

import com.torterex.android.domain.exif.ExifRow
import com.torterex.android.domain.exif.buildExifRows
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.Photo

/**
 * Defaults describe a sheet with no metadata and no actions, so each builder sets only the fields
 * its source has.
 */
data class PhotoSheetModel(
    val title: String,
    val uploaderName: String? = null,
    val size: Long = 0,
    val mimeType: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val takenAt: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val createdAt: String? = null,
    /** 已过滤（仅显示用户勾选）的 EXIF */
    val exifRows: List<ExifRow> = emptyList(),
    /** 因偏好设置被隐藏的 EXIF 条数 */
    val hiddenAttributeCount: Int = 0,
    val tags: List<String> = emptyList(),
    /** true=服务器相册照片；false=本地/设备媒体 */
    val isServer: Boolean = true,
    val canRename: Boolean = false,
    val canSetCover: Boolean = false,
    val canDelete: Boolean = false,
)

/** 由 Photo（服务端 exif）+ 可见字段偏好 构建“平铺展示”数据模型 */
fun serverPhotoSheetModel(
    photo: Photo,
    role: String,
    visible: Set<String>,
    labels: Map<String, String>,
    showAll: Boolean,
): PhotoSheetModel {
    val allRows = buildExifRows(photo.exif, labels)
    /**
     * With showAll the preference filter is skipped, so hiddenAttributeCount comes out 0. Example:
     * 10 rows with 3 keys in visible gives 3 shown and 7 hidden.
     */
    val exifRows = if (showAll) allRows else allRows.filter { visible.contains(it.key) }
    /**
     * Only the exact strings "owner" or "admin" enable cover and delete, so any other role or
     * casing disables them. Rename stays enabled for every role.
     */
    val canEdit = role == "owner" || role == "admin"
    return PhotoSheetModel(
        title = photo.originalFilename,
        uploaderName = photo.uploaderName,
        size = photo.size,
        mimeType = photo.mimeType,
        width = photo.width,
        height = photo.height,
        takenAt = photo.takenAt,
        latitude = photo.latitude,
        longitude = photo.longitude,
        createdAt = photo.createdAt,
        exifRows = exifRows,
        hiddenAttributeCount = allRows.size - exifRows.size,
        tags = photo.tags.map { it.name },
        isServer = true,
        canRename = true,
        canSetCover = canEdit,
        canDelete = canEdit,
    )
}

/** 由 DeviceMedia 构建平铺展示数据 */
fun localPhotoSheetModel(media: DeviceMedia): PhotoSheetModel = PhotoSheetModel(
    title = media.displayName,
    uploaderName = null,
    size = media.size,
    mimeType = media.mimeType,
    width = media.width,
    height = media.height,
    takenAt = media.dateTaken?.toString(),
    createdAt = media.dateModified.toString(),
    exifRows = emptyList(),
    hiddenAttributeCount = 0,
    tags = emptyList(),
    isServer = false,
    canRename = false,
    canSetCover = false,
    canDelete = false,
)
