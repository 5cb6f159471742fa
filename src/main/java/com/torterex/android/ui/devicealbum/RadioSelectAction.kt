package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.SyncMode

// Radio button click: selects the candidate sync mode.
internal fun radioSelectAction(
    onMode: Function1<SyncMode, Unit>,
    candidate: SyncMode
): Function0<Unit> = { onMode(candidate) }
