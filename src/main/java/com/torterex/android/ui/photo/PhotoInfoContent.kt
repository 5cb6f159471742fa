package com.torterex.android.ui.photo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The sheet's information section: file facts, then the EXIF rows the preferences let through.
 * Fields the model doesn't have are left out; the button for the hidden attributes shows only
 * when some are hidden and [onInfo] is given.
 */
@Composable
fun PhotoInfoContent(model: PhotoSheetModel, onInfo: (() -> Unit)?) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        MetaRow("Размер", formatSize(model.size))
        model.mimeType?.let { MetaRow("Тип", it) }
        if (model.width > 0 && model.height > 0) MetaRow("Размеры", "${model.width} × ${model.height}")
        model.takenAt?.let { MetaRow("Снято", it) }
        model.createdAt?.let { MetaRow("Загружено", it) }
        if (model.latitude != null && model.longitude != null) {
            MetaRow("Место", "%.5f, %.5f".format(Locale.US, model.latitude, model.longitude))
        }
        model.uploaderName?.let { MetaRow("Загрузил", it) }
        model.exifRows.forEach { MetaRow(it.label, it.value) }
        if (onInfo != null && model.hiddenAttributeCount > 0) {
            TextButton(onClick = onInfo, modifier = Modifier.testTag(TAG_SHEET_MORE)) {
                Text("Показать скрытые атрибуты (${model.hiddenAttributeCount})")
            }
        }
    }
}
