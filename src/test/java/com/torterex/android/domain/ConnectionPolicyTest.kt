/*
 * Checks that ConnectionPolicy.check throws InsecureConnectionBlockedException for a plain http
 * URL unless insecure connections are allowed. The scheme match ignores letter case and leading
 * spaces, and https passes even when insecure connections are not allowed.
 */
package com.torterex.android.domain

import com.torterex.android.domain.model.InsecureConnectionBlockedException
import org.junit.Assert.assertThrows
import org.junit.Test

class ConnectionPolicyTest {
    @Test fun plainHttpPassesOnlyWhenAllowed() {
        assertThrows(InsecureConnectionBlockedException::class.java) { ConnectionPolicy.check(" HTTP://host", false) }
        ConnectionPolicy.check("http://host", true)
        ConnectionPolicy.check("https://host", false)
    }
}
