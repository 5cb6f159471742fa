package com.torterex.android.domain.attributes

/**
 * Atributos derivados de um álbum, consumidos pelas superfícies de UI. A regra
 * que os decide mora em [AlbumAttributesResolver].
 */
data class AlbumAttributes(
    val title: String,
    val description: String,
    val coverUrl: String?,
    val photosCount: Int,
    val membersCount: Int,
    val serverAlbumId: String?,
    val role: String?,
    val isLocal: Boolean,
    val membersEnabled: Boolean,
    val shareEnabled: Boolean,
    val settingsEnabled: Boolean,
    val canRename: Boolean,
    val canDelete: Boolean,
) {
    /**
     * Exact, case-sensitive match: "Owner" or any other role yields false.
     */
    val canEdit: Boolean
        get() = role == "owner" || role == "admin"
}
