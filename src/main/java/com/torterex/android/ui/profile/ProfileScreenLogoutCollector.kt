/*
 * Runs onLoggedOut once for each Unit value the collected flow emits.
 */
package com.torterex.android.ui.profile

import kotlinx.coroutines.flow.FlowCollector

class ProfileScreenLogoutCollector(private val onLoggedOut: () -> Unit) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onLoggedOut()
    }
}
