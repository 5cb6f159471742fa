package com.torterex.android.domain.model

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
