package com.torterex.android.data.sync

/**
 * Pure reconciliation planner.
 *
 *  - For each local asset whose index row is not PREVIEW:
 *    an ORPHANED row whose content hash matches the asset is linked to the
 *    server photo with that hash, or uploaded when there is none; a row
 *    paired with a server photo is re-uploaded (and the old photo deleted)
 *    when its content changed, or renamed on the server when its name
 *    changed; any other asset is linked by hash or uploaded.
 *
 *  - For each indexed asset with a server photo that is no longer on the
 *    device and whose content hash is not present elsewhere: delete the
 *    server photo.
 */
object SyncPlanner {

    fun plan(
        local: List<LocalAsset>,
        index: List<IndexedAsset>,
        serverChecksums: Map<String, String>,
        hashesPresentElsewhere: Set<String>,
    ): List<SyncAction> {
        val actions = mutableListOf<SyncAction>()

        for (asset in local) {
            // Only the first index row with a matching key is used.
            val row = index.firstOrNull { it.assetKey == asset.assetKey }
            if (row?.state == "PREVIEW") continue

            // Orphaned: act only when the bytes match what the row held before.
            if (row != null && row.state == "ORPHANED") {
                val rowHash = row.contentHash
                // An orphaned row with no stored hash, or with a hash that differs from the asset,
                // yields no action for this asset.
                if (rowHash != null && asset.contentHash == rowHash) {
                    if (serverChecksums.containsKey(rowHash)) {
                        // serverChecksums maps content hash to photo id, so {"h1" to "p7"} turns
                        // an asset hashed "h1" into Link(asset, "p7").
                        actions.add(SyncAction.Link(asset, serverChecksums.getValue(rowHash)))
                    } else {
                        actions.add(SyncAction.Upload(asset))
                    }
                }
                continue
            }

            val photoId = row?.serverPhotoId
            // A pair whose photo id is no longer on the server falls through to the unpaired path
            // below.
            if (row != null && photoId != null && photoId in serverChecksums.values) {
                // Pair preserved: local twin of an uploaded server photo
                val rowHash = row.contentHash
                val assetHash = asset.contentHash
                // If either hash is missing, a content change cannot be seen and only the name is
                // compared.
                if (assetHash != null && rowHash != null && assetHash != rowHash) {
                    // Content changed: upload the new bytes, then delete the old server photo.
                    actions.add(SyncAction.Upload(asset))
                    actions.add(SyncAction.DeleteOnServer(photoId, asset.assetKey))
                } else if (asset.displayName != row.displayName) {
                    // Same bytes, new name: rename the server photo.
                    actions.add(SyncAction.RenameOnServer(photoId, asset.displayName))
                }
                continue
            }

            // Unpaired: reuse a byte-identical server photo when it exists, otherwise upload fresh.
            val hash = asset.contentHash
            // An asset without a hash is always uploaded.
            if (hash != null && serverChecksums.containsKey(hash)) {
                actions.add(SyncAction.Link(asset, serverChecksums.getValue(hash)))
            } else {
                actions.add(SyncAction.Upload(asset))
            }
        }

        // Local deletions: indexed asset gone from the album
        val localKeys = local.mapTo(HashSet()) { it.assetKey }
        for (row in index) {
            // Rows never paired with a server photo produce no deletion.
            val photoId = row.serverPhotoId ?: continue
            if (row.assetKey in localKeys) continue
            // Content whose hash is present elsewhere still exists, so its
            // server photo is kept. A missing hash stays on the delete path.
            if (row.contentHash != null && row.contentHash in hashesPresentElsewhere) continue
            actions.add(SyncAction.DeleteOnServer(photoId, row.assetKey))
        }
        return actions
    }
}
