package com.torterex.android.domain.model

/** Задача в очереди загрузок (мета, без файла). */
data class UploadJob(
    val id: String,
    val albumId: String,
    val filename: String,
    val mimeType: String?,
    val size: Long,
    val status: UploadStatus,
    val progress: Int,
    val error: String?,
    val attempts: Int,
    val wifiOnly: Boolean,
    val createdAt: Long,
)
