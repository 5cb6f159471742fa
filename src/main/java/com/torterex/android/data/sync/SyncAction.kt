package com.torterex.android.data.sync

/**
 * A reconciliation decision: "what do I need to do to converge device and
 * server for this gallery?" Produced by [SyncPlanner] from the local assets,
 * the index and the server checksums.
 */
sealed interface SyncAction {
    /** Pair this local asset with an existing server photo holding the same content. */
    data class Link(val asset: LocalAsset, val photoId: String) : SyncAction

    /** Plain upload of a local asset. */
    data class Upload(val asset: LocalAsset) : SyncAction

    /** Delete a server photo that no longer matches a local asset. */
    data class DeleteOnServer(val photoId: String, val assetKey: String) : SyncAction

    /** Mirror a device-side rename onto the already-uploaded server photo. */
    data class RenameOnServer(val photoId: String, val newName: String) : SyncAction
}
