package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.DeviceMedia

// Hands the picked media's URI back to the cover picker.
internal fun mediaPickAction(
    onPick: (String) -> Unit,
    media: DeviceMedia
): () -> Unit = { onPick(media.uri) }
