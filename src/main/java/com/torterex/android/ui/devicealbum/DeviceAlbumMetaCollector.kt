/*
 * Forwards, from each metadata map, only the entry for the view model's device album, or null if
 * it is absent.
 */
package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.DeviceAlbumMeta

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceAlbumMetaCollector(
    private val collector: FlowCollector<DeviceAlbumMeta?>,
    private val model: DeviceAlbumViewModel,
) : FlowCollector<Map<String, DeviceAlbumMeta>> {
    /**
     * deviceAlbumId is read on every emission, so a changed id applies to the next map.
     */
    override suspend fun emit(value: Map<String, DeviceAlbumMeta>) = collector.emit(value[model.deviceAlbumId])
}
