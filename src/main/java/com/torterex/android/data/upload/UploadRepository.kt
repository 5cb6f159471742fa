package com.torterex.android.data.upload

import com.torterex.android.data.db.entity.UploadJobEntity
import com.torterex.android.domain.model.UploadJob
import com.torterex.android.domain.model.UploadStatus

/**
 * Arguments are positional, so this order must match the UploadJob constructor.
 */
internal fun UploadJobEntity.toDomain(): UploadJob = UploadJob(
    id,
    albumId,
    filename,
    mimeType,
    size,
    UploadStatus.from(status),
    progress,
    error,
    attempts,
    wifiOnly,
    createdAt,
)
