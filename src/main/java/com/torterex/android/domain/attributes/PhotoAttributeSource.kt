package com.torterex.android.domain.attributes

import com.torterex.android.domain.model.DeviceMedia

/**
 * Origem canônica de uma foto exibida pelo GALO (local, servidor ou órfã).
 */
sealed interface PhotoAttributeSource {
    data class Local(val media: DeviceMedia) : PhotoAttributeSource
    /**
     * Only the id is kept; the device media is not carried here.
     */
    data class Server(val photoId: String) : PhotoAttributeSource
    data class Orphaned(val media: DeviceMedia) : PhotoAttributeSource
}
