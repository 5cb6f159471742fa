package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.SyncMode

// Row click: selects the candidate sync mode.
internal fun modeSelectAction(
    onMode: (SyncMode) -> Unit,
    candidate: SyncMode
): () -> Unit = { onMode(candidate) }
