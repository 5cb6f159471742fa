/*
 * Checks SyncPlanner.plan, which turns device assets, index rows, the server's hash → photo map
 * and the hashes held elsewhere into an ordered list of SyncActions. In these cases the actions
 * follow the order of the device list, and the actions for one asset stay together. Each test
 * isolates one group of rules: unpaired assets, paired ones, previews and orphans, and assets gone
 * from the device.
 */
package com.torterex.android.data.sync

import com.torterex.android.data.sync.SyncAction.DeleteOnServer
import com.torterex.android.data.sync.SyncAction.Link
import com.torterex.android.data.sync.SyncAction.RenameOnServer
import com.torterex.android.data.sync.SyncAction.Upload
import com.torterex.android.domain.model.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Test

class SyncPlannerTest {
    private fun local(key: String, hash: String?, name: String = "$key.jpg") =
        LocalAsset(key, 0, name, "image/jpeg", MediaKind.IMAGE, hash)

    private fun row(key: String, photo: String?, hash: String?, state: String = "UPLOADED") =
        IndexedAsset(key, photo, hash, "$key.jpg", state)

    private fun plan(local: List<LocalAsset>, index: List<IndexedAsset>, server: Map<String, String>, elsewhere: Set<String> = emptySet()) =
        SyncPlanner.plan(local, index, server, elsewhere)

    @Test fun unpairedAssetsLinkToTheSameContentOrUpload() {
        val same = local("a", "h1")
        val fresh = local("b", "h2")
        val unhashed = local("c", null)
        // a's hash h1 is on the server, so it links to p1. b's hash is unknown and c has none, so
        // both upload.
        assertEquals(listOf(Link(same, "p1"), Upload(fresh), Upload(unhashed)), plan(listOf(same, fresh, unhashed), emptyList(), mapOf("h1" to "p1")))
    }

    @Test fun pairedAssetsFollowContentAndNameChanges() {
        // changed's content moved from h1 to h9, so the new content uploads and the old photo p1
        // is deleted.
        val changed = local("a", "h9")
        val renamed = local("b", "h2", "new.jpg")
        val same = local("c", "h3")
        // lostPair's row points at photo "gone", which no server hash maps to, so it uploads
        // again.
        val lostPair = local("d", "h4")
        // same matches its row in both hash and name, so it yields no action.
        val index = listOf(row("a", "p1", "h1"), row("b", "p2", "h2"), row("c", "p3", "h3"), row("d", "gone", "h4"))
        assertEquals(
            listOf(Upload(changed), DeleteOnServer("p1", "a"), RenameOnServer("p2", "new.jpg"), Upload(lostPair)),
            plan(listOf(changed, renamed, same, lostPair), index, mapOf("h1" to "p1", "h2" to "p2", "h3" to "p3")),
        )
    }

    @Test fun previewsAreLeftAndOrphansActOnlyOnTheirOwnContent() {
        // A PREVIEW row is left alone even though the device content differs from its hash.
        val preview = local("a", "small")
        // An ORPHANED row whose device hash still equals its own hash links to whichever photo the
        // server holds for that hash, here p7 rather than the indexed p2. When the server lacks
        // the hash, as for c, it uploads instead.
        val relink = local("b", "h2")
        val reupload = local("c", "h3")
        // d's device content no longer matches its orphaned hash h4, so it yields nothing.
        val replaced = local("d", "other")
        val index = listOf(
            row("a", "p1", "h1", "PREVIEW"), row("b", "p2", "h2", "ORPHANED"),
            row("c", "p3", "h3", "ORPHANED"), row("d", "p4", "h4", "ORPHANED"),
        )
        assertEquals(
            listOf(Link(relink, "p7"), Upload(reupload)),
            plan(listOf(preview, relink, reupload, replaced), index, mapOf("h1" to "p1", "h2" to "p7")),
        )
    }

    @Test fun assetsGoneFromTheDeviceDeleteTheirServerPhotoUnlessTheContentLivesElsewhere() {
        // a's p1 is deleted, and d's p4 is deleted despite its null hash. b's p2 is kept because
        // h2 is in elsewhere, and c has no photo, so nothing happens for it.
        val index = listOf(row("a", "p1", "h1"), row("b", "p2", "h2"), row("c", null, "h3"), row("d", "p4", null))
        assertEquals(
            listOf(DeleteOnServer("p1", "a"), DeleteOnServer("p4", "d")),
            plan(emptyList(), index, mapOf("h1" to "p1", "h2" to "p2"), elsewhere = setOf("h2")),
        )
    }
}
