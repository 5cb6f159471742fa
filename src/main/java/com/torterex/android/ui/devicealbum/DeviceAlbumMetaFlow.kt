/*
 * Turns a flow of keyed metadata maps into a flow of one album's metadata by routing it through
 * DeviceAlbumMetaCollector.
 */
package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.DeviceAlbumMeta

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceAlbumMetaFlow(
    private val flow: Flow<Map<String, DeviceAlbumMeta>>,
    private val model: DeviceAlbumViewModel,
) : Flow<DeviceAlbumMeta?> {
    /**
     * Each collect starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<DeviceAlbumMeta?>) =
        flow.collect(DeviceAlbumMetaCollector(collector, model))
}
