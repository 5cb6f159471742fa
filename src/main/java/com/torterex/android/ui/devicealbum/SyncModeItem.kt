/*
 * Adds one radio row per sync mode to a lazy list, with a single selection driven by the UI state.
 * Both the row and its radio button report the chosen mode through the same onMode callback.
 * Labels come from an exhaustive mapping over the modes.
 */
package com.torterex.android.ui.devicealbum

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.torterex.android.domain.model.SyncMode

// One selectable row per sync mode; tapping the row or its radio button picks that mode.
internal fun LazyListScope.syncModeItems(
    modes: List<SyncMode>,
    state: DeviceAlbumViewModel.UiState,
    onMode: (SyncMode) -> Unit
) {
    // With a null key, rows are identified by position. nullContentType returns null for every
    // mode, so all rows share one content type and can reuse each other's layouts.
    items(
        count = modes.size,
        key = null,
        contentType = itemContentTypeLookup(nullContentType, modes),
    ) { index ->
        val mode = modes[index]
        // Each remember is keyed on onMode and mode, so a click lambda is rebuilt only when one of
        // them changes. The test tag uses the enum name, for example sync_mode_COPY.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onMode, mode) { modeSelectAction(onMode, mode) })
                .testTag("sync_mode_" + mode.name)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the row whose mode equals state.mode shows as selected; with state.mode COPY,
            // just the COPY button is filled.
            RadioButton(
                selected = state.mode == mode,
                onClick = remember(onMode, mode) { radioSelectAction(onMode, mode) },
            )
            Text(modeLabel(mode), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A mode's name on the phone album screen; copy and move read as on the album tiles. */
internal fun modeLabel(mode: SyncMode): String = when (mode) {
    // The when has no else branch, so a new SyncMode value will not compile until it is given a
    // label here.
    SyncMode.DISABLED -> "Выключено"
    SyncMode.COPY -> "Копии"
    SyncMode.MOVE -> "Перенос"
}
