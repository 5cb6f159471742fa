package com.torterex.android.ui.devicealbum

import com.torterex.android.domain.model.DeviceMedia

// Hands the picked media's URI back to the cover picker.
internal fun mediaPickAction(
    onPick: Function1<String, Unit>,
    media: DeviceMedia
): Function0<Unit> = { onPick(media.uri) }
