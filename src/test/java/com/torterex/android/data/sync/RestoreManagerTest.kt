/*
 * Checks two rules of RestoreManager. Only PREVIEW rows that carry a server photo id are restore
 * targets. A restore is allowed only when the first amount fits within the second.
 */
package com.torterex.android.data.sync

import com.torterex.android.data.db.entity.DeviceAssetEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RestoreManagerTest {
    @Test fun restoresOnlyServerBackedPreviewsAndOnlyIntoFreeSpace() {
        fun asset(key: String, photo: String?, state: String) =
            DeviceAssetEntity(key, "cam", 0, "content://media/$key", key, "image/jpeg", 0, 0, "h", photo, null, state)
        val target = asset("a", "p1", "PREVIEW")
        // b has no server photo, and c and d are not previews, so only a qualifies.
        val assets = listOf(target, asset("b", null, "PREVIEW"), asset("c", "p3", "LOCAL"), asset("d", "p4", "ORPHANED"))
        assertEquals(listOf(target), RestoreManager.restoreTargets(assets))
        // Equal values pass (4, 4), while one more fails (5, 4).
        assertTrue(RestoreManager.canRestore(4, 4))
        assertFalse(RestoreManager.canRestore(5, 4))
    }
}
