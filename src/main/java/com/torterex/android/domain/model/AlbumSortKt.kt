@file:JvmName("AlbumSortKt")

package com.torterex.android.domain.model

import java.time.Instant

/** Marca de `updatedAt` (ISO-8601) → milis para ordenar; null si falta o no se puede parsear. */
fun Album.updatedAtMillis(): Long? =
    updatedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
