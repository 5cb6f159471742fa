package com.torterex.android.domain.model

/**
 * Criterio de orden ELEGIDO por el usuario: el modo de base y si invertido. El default es
 * "Actualizado" sin invertir.
 */
data class AlbumSortChoice(
    val sort: AlbumSort = AlbumSort.UPDATED,
    val reversed: Boolean = false,
)
