/*
 * Checks how ObjectUrlResolver resolves object URLs. Absolute URLs pass through unchanged.
 * Relative ones are joined to whatever base the lambda returns at call time, with the base
 * trimmed. Blank or null input gives null.
 */
package com.torterex.android.data.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ObjectUrlResolverTest {
    @Test fun relativeUrlsFollowTheCurrentBase() {
        var base = "http://127.0.0.1:8080/"
        // The lambda captures the var, so reassigning base later changes what the resolver uses
        // without rebuilding it.
        val resolver = ObjectUrlResolver { base }
        assertEquals("https://cdn.example/o/1.jpg", resolver.resolve("https://cdn.example/o/1.jpg"))
        // A base ending in "/" and a path starting with "/" join with a single slash.
        assertEquals("http://127.0.0.1:8080/o/1.jpg", resolver.resolve("/o/1.jpg"))
        base = " https://photos.example "
        // The spaces around the base are trimmed, and a slash is put between a base without one
        // and the path.
        assertEquals("https://photos.example/o/1.jpg", resolver.resolve("o/1.jpg"))
        assertNull(resolver.resolve(" "))
        assertNull(resolver.resolve(null))
        base = ""
        // With an empty base, the relative path comes back unchanged.
        assertEquals("/o/1.jpg", resolver.resolve("/o/1.jpg"))
    }
}
