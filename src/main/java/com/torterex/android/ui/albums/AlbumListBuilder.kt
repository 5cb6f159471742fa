package com.torterex.android.ui.albums

import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.AlbumSort
import com.torterex.android.domain.model.AlbumSortChoice
import com.torterex.android.domain.model.DeviceAlbum
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.domain.model.updatedAtMillis
import com.torterex.android.domain.sync.AlbumSyncProgress
import kotlin.comparisons.compareBy
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.then

/**
 * Constructs the fused list shown on the albums screen, applying the user's sort.
 */
object AlbumListBuilder {
    /**
     * One row as the sort sees it: plain, comparable data. Keys are computed once per row
     * before sorting, from the row's data rather than its type.
     * [changedAt] is null when there is no date to sort by.
     */
    private data class OrderKey(val title: String, val count: Int, val changedAt: Long?)

    fun build(
        albums: List<Album>,
        links: List<AlbumLink>,
        devices: List<DeviceAlbum>,
        choice: AlbumSortChoice = AlbumSortChoice(),
        progressByDevice: Map<String, AlbumSyncProgress> = emptyMap(),
    ): List<AlbumListItem> {
        /**
         * If two links share a device album id, the last one wins.
         */
        val linksByDevice = links.associateBy { it.deviceAlbumId }
        /**
         * Only the link a listed device row shows hides its server album: a link without a target,
         * or one whose device album is not listed, hides none, as no device row would show it.
         */
        val linkedServerIds = devices.mapNotNull { linksByDevice[it.id]?.serverAlbumId?.takeIf(String::isNotBlank) }.toHashSet()
        val serverNameById = albums.associate { it.id to it.title }

        val deviceItems = devices.map { deviceAlbum ->
            val link = linksByDevice[deviceAlbum.id]
            // Shows the raw server id when that album is missing from albums; a blank id gives no
            // target name.
            val targetName = link?.serverAlbumId?.takeIf(String::isNotBlank)?.let { serverNameById[it] ?: it }
            AlbumListItem.DeviceAlbumItem(
                album = deviceAlbum,
                linkedServerTitle = targetName,
                mode = link?.mode ?: SyncMode.DISABLED,
                progress = progressByDevice[deviceAlbum.id],
            )
        }

        /**
         * A server album named by a listed device album's link appears only through its device row.
         */
        val serverOnlyItems = albums
            .filterNot { it.id in linkedServerIds }
            .map { AlbumListItem.ServerAlbum(it, linkedDeviceNames = emptyList()) }

        val comparator = orderKeyComparator(choice)
        /**
         * Keys are built once per row rather than once per comparison. The sort is stable, so rows
         * with equal keys keep device rows before server-only rows, each in input order.
         */
        return (deviceItems + serverOnlyItems)
            .map { it to it.orderKey() }
            .sortedWith { a, b -> comparator.compare(a.second, b.second) }
            .map { it.first }
    }

    private fun AlbumListItem.orderKey(): OrderKey = when (this) {
        is AlbumListItem.ServerAlbum -> OrderKey(album.title, album.photosCount, album.updatedAtMillis())
        is AlbumListItem.DeviceAlbumItem -> OrderKey(
            album.name,
            album.itemCount,
            album.updatedAtMillis,
        )
    }

    private fun orderKeyComparator(choice: AlbumSortChoice): Comparator<OrderKey> {
        // The title, case-insensitive and ascending, always breaks ties.
        val byTitle: Comparator<OrderKey> = compareBy { it.title.lowercase() }
        return when (choice.sort) {
            AlbumSort.TITLE ->
                if (choice.reversed) compareByDescending<OrderKey> { it.title.lowercase() }.then(byTitle)
                else byTitle

            AlbumSort.PHOTOS -> {
                // The default puts the most photos first; reversed puts the fewest first.
                val byCount: Comparator<OrderKey> =
                    if (choice.reversed) compareBy { it.count }
                    else compareByDescending { it.count }
                byCount.then(byTitle)
            }

            AlbumSort.UPDATED -> {
                // Newest first; reversing flips that to oldest first.
                // Rows without a date sort last in either direction.
                Comparator<OrderKey> { a, b ->
                    val changedA = a.changedAt
                    val changedB = b.changedAt
                    when {
                        changedA == null && changedB == null -> 0
                        changedA == null -> 1
                        changedB == null -> -1
                        // Both dates are present here, so 200 sorts before 100 unless reversed.
                        choice.reversed -> changedA.compareTo(changedB)
                        else -> changedB.compareTo(changedA)
                    }
                }.then(byTitle)
            }
        }
    }
}
