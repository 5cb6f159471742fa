package com.torterex.android.domain.attributes

import com.torterex.android.domain.model.Album

/**
 * Resolve atributos canônicos de um álbum a partir de sua origem
 * (álbum local ou álbum do servidor). Para álbum local:
 *
 * - membros habilitados ⇔ [AlbumAttributeSource.Local.linkedServer] não nulo;
 * - compartilhamento habilitado ⇔ vínculo + role owner/admin;
 * - configurações, renomear e excluir sempre habilitados;
 * - descrição vazia;
 * - contagem de membros 0 quando sem vínculo.
 */
object AlbumAttributesResolver {
    fun resolve(source: AlbumAttributeSource): AlbumAttributes = when (source) {
        is AlbumAttributeSource.Server -> fromServer(source.album, source.role)
        is AlbumAttributeSource.Local -> {
            val linked = source.linkedServer
            val hasServer = linked != null
            // Same owner/admin rule as AlbumAttributes.canEdit; change both together.
            val canEdit = source.role == "owner" || source.role == "admin"
            // Settings, rename and delete stay on for any role, and the photo count comes from the
            // device, not the linked server album.
            AlbumAttributes(
                title = source.title,
                description = "",
                coverUrl = source.coverUrl,
                photosCount = source.device.itemCount,
                membersCount = linked?.membersCount ?: 0,
                serverAlbumId = linked?.id,
                role = source.role,
                isLocal = true,
                membersEnabled = hasServer,
                shareEnabled = hasServer && canEdit,
                settingsEnabled = true,
                canRename = true,
                canDelete = true,
            )
        }
    }

    private fun fromServer(album: Album, role: String): AlbumAttributes {
        val canEdit = role == "owner" || role == "admin"
        // Medium cover is preferred, then the thumbnail; both null leaves coverUrl null.
        return AlbumAttributes(
            title = album.title,
            description = album.description,
            coverUrl = album.coverMediumUrl ?: album.coverThumbUrl,
            photosCount = album.photosCount,
            membersCount = album.membersCount,
            serverAlbumId = album.id,
            role = role,
            isLocal = false,
            membersEnabled = true,
            shareEnabled = canEdit,
            settingsEnabled = canEdit,
            canRename = canEdit,
            canDelete = canEdit,
        )
    }
}
