package com.torterex.android.domain.sync

import com.torterex.android.domain.model.SyncMode

/**
 * Only DISABLED avoids the server; any other mode contacts it.
 */
object SyncPolicy {
    /** Нужно ли в этом режиме обращаться к серверу: во всех, кроме [SyncMode.DISABLED]. */
    fun contactsServer(mode: SyncMode): Boolean = mode != SyncMode.DISABLED

}
