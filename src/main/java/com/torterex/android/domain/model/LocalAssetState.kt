/*
 * Lists the states a local asset can take, parsed from stored strings by exact name.
 */
package com.torterex.android.domain.model

enum class LocalAssetState {
    LOCAL,
    UPLOADED,
    PREVIEW,
    ORPHANED,
    SERVER_ONLY,
    AWAITING_FREE;

    /**
     * Matching is case-sensitive, so "uploaded" yields LOCAL, not UPLOADED.
     */
    companion object {
        // 按名称匹配；未知值或 null 统一兜底为 LOCAL
        fun from(raw: String?): LocalAssetState =
            entries.firstOrNull { it.name == raw } ?: LOCAL
    }
}
