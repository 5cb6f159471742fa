package com.torterex.android.ui.photo

import com.torterex.android.domain.exif.ExifRow

/**
 * Defaults describe a sheet with no metadata, and every action flag starts false, so an action
 * stays off unless the builder enables it.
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
