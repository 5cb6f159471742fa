/*
 * Checks the text stamp for Provenance. Fields are joined by "|" after a "galo" prefix, and a null
 * field is written empty but decodes back to null. A value may itself contain "=".
 */
package com.torterex.android.data.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProvenanceStampTest {
    @Test fun encodesAndDecodesOnlyItsOwnStamp() {
        val p = Provenance("a1", "p1", "h=1", null, "MOVE", "cam/4")
        val stamp = ProvenanceStamp.encode(p)
        assertEquals("galo|album=a1|photo=p1|hash=h=1|device=|mode=MOVE|asset=cam/4", stamp)
        assertEquals(p, ProvenanceStamp.decode(stamp))
        // Decoding skips segments that have no "=" or an empty key, and leaves absent fields null.
        assertEquals(Provenance(null, "p2", null, null, null, null), ProvenanceStamp.decode("galo|photo=p2|junk|=x"))
        // The prefix must be the exact first segment, so "galoX" and free text decode to null.
        assertNull(ProvenanceStamp.decode("galoX|album=a1"))
        assertNull(ProvenanceStamp.decode("Shot on a phone"))
        assertNull(ProvenanceStamp.decode(" "))
    }
}
