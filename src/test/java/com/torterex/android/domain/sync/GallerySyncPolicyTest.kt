/*
 * Checks GallerySyncPolicy.decide against a table of cases. decide maps a sync mode, a local asset
 * state and whether the server holds a copy to one LocalFix. Each failure message names the input
 * triple that failed.
 */
package com.torterex.android.domain.sync

import com.torterex.android.domain.model.LocalAssetState.AWAITING_FREE
import com.torterex.android.domain.model.LocalAssetState.LOCAL
import com.torterex.android.domain.model.LocalAssetState.ORPHANED
import com.torterex.android.domain.model.LocalAssetState.PREVIEW
import com.torterex.android.domain.model.LocalAssetState.SERVER_ONLY
import com.torterex.android.domain.model.LocalAssetState.UPLOADED
import com.torterex.android.domain.model.SyncMode.COPY
import com.torterex.android.domain.model.SyncMode.DISABLED
import com.torterex.android.domain.model.SyncMode.MOVE
import com.torterex.android.domain.sync.GallerySyncPolicy.LocalFix.NONE
import com.torterex.android.domain.sync.GallerySyncPolicy.LocalFix.OFFLOAD
import com.torterex.android.domain.sync.GallerySyncPolicy.LocalFix.RESTORE
import com.torterex.android.domain.sync.GallerySyncPolicy.LocalFix.UPLOAD
import org.junit.Assert.assertEquals
import org.junit.Test

class GallerySyncPolicyTest {
    @Test fun decidesByStateModeAndServerCopy() {
        // Reading the table by rule: LOCAL uploads under COPY without a server copy and offloads
        // under MOVE with one. UPLOADED and AWAITING_FREE offload under MOVE only with a server
        // copy. PREVIEW restores under COPY and DISABLED but not under MOVE. ORPHANED and
        // SERVER_ONLY need nothing in these cases.
        val cases = listOf(
            Triple(COPY, LOCAL, false) to UPLOAD, Triple(DISABLED, LOCAL, false) to NONE,
            Triple(MOVE, LOCAL, true) to OFFLOAD, Triple(COPY, LOCAL, true) to NONE,
            Triple(MOVE, UPLOADED, true) to OFFLOAD, Triple(COPY, UPLOADED, true) to NONE,
            Triple(MOVE, AWAITING_FREE, false) to NONE, Triple(MOVE, AWAITING_FREE, true) to OFFLOAD,
            Triple(COPY, PREVIEW, true) to RESTORE, Triple(DISABLED, PREVIEW, true) to RESTORE, Triple(MOVE, PREVIEW, true) to NONE,
            Triple(MOVE, ORPHANED, true) to NONE, Triple(COPY, SERVER_ONLY, false) to NONE,
        )
        for ((input, fix) in cases) assertEquals("$input", fix, GallerySyncPolicy.decide(input.first, input.second, input.third))
    }
}
