package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.SyncMode

// Radio button click: selects the candidate sync mode.
internal fun radioSelectAction(
    onMode: (SyncMode) -> Unit,
    candidate: SyncMode
): () -> Unit = { onMode(candidate) }
