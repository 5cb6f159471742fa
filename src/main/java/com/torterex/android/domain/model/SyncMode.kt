package com.torterex.android.domain.model

/* ── domain models ────────────────────────────────────────────────────────── */

enum class SyncMode {
    DISABLED,
    COPY,
    MOVE;

    companion object {
        /**
         * Matching is exact and case-sensitive on the enum name; null or any unknown string yields
         * DISABLED.
         */
        fun from(raw: String?): SyncMode =
            SyncMode.entries.firstOrNull { it.name == raw } ?: DISABLED

        /** Returns null for an unknown value instead of falling back to DISABLED. */
        fun parseOrNull(raw: String?): SyncMode? =
            SyncMode.entries.firstOrNull { it.name == raw }
    }
}
