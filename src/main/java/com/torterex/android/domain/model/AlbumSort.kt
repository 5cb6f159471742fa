package com.torterex.android.domain.model

import java.time.Instant

/** Modos de ordenación de la lista de álbumes. */
enum class AlbumSort {
    /** Por fecha de actualización. */
    UPDATED,
    /** Por título. */
    TITLE,
    /** Por número de fotos. */
    PHOTOS;

    /**
     * Matching uses the exact, case-sensitive enum name, so "title" yields UPDATED.
     */
    companion object {
        /** Parsea el modo persistido; valor desconocido u ausente → [UPDATED] (el default). */
        fun from(raw: String?): AlbumSort = entries.firstOrNull { it.name == raw } ?: UPDATED
    }
}

/** Marca de `updatedAt` (ISO-8601) → milis para ordenar; null si falta o no se puede parsear. */
fun Album.updatedAtMillis(): Long? =
    updatedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
