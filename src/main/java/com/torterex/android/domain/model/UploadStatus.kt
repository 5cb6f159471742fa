/*
 * Upload job statuses; raw names parse back to a status, falling back to QUEUED.
 */
package com.torterex.android.domain.model

/** Статусы задачи в очереди загрузок. */
enum class UploadStatus {
    QUEUED, RUNNING, SUCCESS, ERROR;

    companion object {
        /**
         * Matching is exact and case-sensitive, so any unknown text becomes QUEUED instead of
         * throwing.
         */
        fun from(raw: String): UploadStatus =
            entries.firstOrNull { it.name == raw } ?: QUEUED
    }
}
