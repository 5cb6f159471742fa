package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.SyncMode

// Row click: selects the candidate sync mode.
internal fun modeSelectAction(
    onMode: Function1<SyncMode, Unit>,
    candidate: SyncMode
): Function0<Unit> = { onMode(candidate) }
