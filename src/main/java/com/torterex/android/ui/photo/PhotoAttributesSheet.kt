/*
 * Builds a vertically scrolling Compose panel for one photo: a title, an information section, an
 * optional tag editor, an actions section and a settings entry. PhotoAttributesSheet decides which
 * parts appear by checking which callbacks are non-null. PanelSection wraps each group with a
 * divider and heading, while ActionRow and IconButtonTag draw the single clickable items.
 * formatSize turns byte counts into short readable strings, and the test-tag constants give UI
 * tests stable handles on each element.
 */
package com.torterex.android.ui.photo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Панель действий и информации для фото. Колбэк `null` означает, что действие
 * недоступно, и пункт не показывается.
 */
@Composable
fun PhotoAttributesSheet(
    model: PhotoSheetModel,
    modifier: Modifier = Modifier,
    onOpen: (() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
    onDownload: (() -> Unit)? = null,
    onMove: (() -> Unit)? = null,
    onCopy: (() -> Unit)? = null,
    onSetCover: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    deleteLabel: String = "Удалить",
    onSettings: (() -> Unit)? = null,
    onAddTag: ((String) -> Unit)? = null,
    onRemoveTag: ((String) -> Unit)? = null,
    tagSuggestions: List<String> = emptyList(),
    onInfo: (() -> Unit)? = null,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content; the test tag
    // marks the whole column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .testTag(TAG_PHOTO_SHEET)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Атрибуты и действия", style = MaterialTheme.typography.titleMedium)
        // Both branches carry TAG_SHEET_TITLE, so tests find the title whether or not it is
        // clickable.
        if (onTitleClick != null) {
            TextButton(
                onClick = onTitleClick,
                modifier = Modifier.testTag(TAG_SHEET_TITLE),
            ) {
                Text(model.title, style = MaterialTheme.typography.titleSmall)
            }
        } else {
            Text(
                model.title,
                modifier = Modifier.testTag(TAG_SHEET_TITLE),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Information is shown whatever callbacks are passed; onInfo is only handed on to
        // PhotoInfoContent.
        PanelSection("Информация") { PhotoInfoContent(model, onInfo) }
        // With only onRemoveTag, the list shows without an input field; with only onAddTag, the
        // field and suggestions show without remove buttons.
        if (onAddTag != null || onRemoveTag != null) {
            PanelSection("Метки") {
                // With no tags the list is left out entirely, so only the field and suggestions,
                // if any, follow the heading.
                if (model.tags.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        model.tags.forEach { tag ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Label, contentDescription = null,
                                    modifier = Modifier.size(16.dp))
                                // The leading spaces separate the text from the icon, and
                                // weight(1f) pushes the remove button to the row's end.
                                Text("  " + tag, modifier = Modifier.weight(1f))
                                if (onRemoveTag != null) {
                                    // The test tag is the prefix plus the tag text, e.g. "море"
                                    // gives "sheet_tag_remove_море", so two equal tags would share
                                    // one test tag.
                                    IconButtonTag(Icons.Filled.Close, "Убрать метку $tag",
                                        TAG_SHEET_TAG_REMOVE_PREFIX + tag) { onRemoveTag(tag) }
                                }
                            }
                        }
                    }
                }
                if (onAddTag != null) {
                    // The typed text lives in remember at this point of the composition and is
                    // lost when the section leaves it, for example when onAddTag becomes null.
                    var newTag by remember { mutableStateOf("") }
                    // On Done, blank text such as "  " is ignored; other text is passed exactly as
                    // typed, without trimming, and the field is then cleared.
                    OutlinedTextField(
                        value = newTag, onValueChange = { newTag = it },
                        modifier = Modifier.fillMaxWidth().testTag(TAG_SHEET_TAG_FIELD),
                        singleLine = true, placeholder = { Text("Новая метка") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            if (newTag.isNotBlank()) { onAddTag(newTag); newTag = "" }
                        }),
                    )
                    // Each suggestion adds itself directly and also clears whatever was half typed
                    // in the field; this code does not filter out suggestions that are already
                    // tags.
                    tagSuggestions.forEach { s ->
                        TextButton(onClick = { onAddTag(s); newTag = "" },
                            modifier = Modifier.testTag(TAG_SHEET_TAG_SUGGESTION_PREFIX + s)) {
                            Text(s, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
        // Действия
        if (onOpen != null || onDownload != null || onMove != null ||
            onCopy != null || onSetCover != null || onDelete != null || onShare != null
        ) {
            // ActionRow draws nothing for a null callback, so all six can be called
            // unconditionally; the outer check only keeps an empty heading from appearing.
            PanelSection("Действия") {
                ActionRow(Icons.Filled.Image, "Открыть (просмотр)", TAG_SHEET_OPEN, onOpen)
                ActionRow(Icons.Filled.Download, "Скачать", TAG_SHEET_DOWNLOAD, onDownload)
                ActionRow(Icons.Filled.ArrowBack, "Переместить", TAG_SHEET_MOVE, onMove)
                ActionRow(Icons.Filled.ContentCopy, "Копировать", TAG_SHEET_COPY, onCopy)
                ActionRow(Icons.Filled.Wallpaper, "Установить как обложку", TAG_SHEET_COVER, onSetCover)
                ActionRow(Icons.Filled.Share, "Поделиться", TAG_SHEET_SHARE, onShare)
                // Delete is drawn apart from ActionRow so it can use the error colour and the
                // caller's deleteLabel, with no icon.
                if (onDelete != null) {
                    TextButton(
                        onClick = onDelete,
                        modifier = Modifier.fillMaxWidth().testTag(TAG_SHEET_DELETE),
                    ) { Text(deleteLabel, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
        // Settings sits outside any PanelSection, so no divider or heading comes before it.
        if (onSettings != null) {
            ActionRow(Icons.Filled.Settings, "Настройки атрибутов", TAG_SHEET_SETTINGS, onSettings)
        }
    }
}

/**
 * Draws a divider, then the heading, then the content, 4 dp apart.
 */
@Composable
private fun PanelSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        Text(title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/**
 * The label takes all spare width and the value keeps its natural width at the right; top
 * alignment keeps the first lines level when the label wraps.
 */
@Composable
internal fun MetaRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label, modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Returns before composing anything when onClick is null, which is how unavailable actions
 * disappear.
 */
@Composable
private fun ActionRow(icon: ImageVector, label: String, tag: String, onClick: (() -> Unit)?) {
    if (onClick == null) return
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(label)
        }
    }
}

/**
 * The description is the icon's content description for accessibility, since the button shows no
 * text.
 */
@Composable
private fun IconButtonTag(icon: ImageVector, description: String, tag: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.testTag(tag)) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(16.dp))
    }
}

/**
 * Non-positive sizes give a dash. Otherwise the value is divided by 1024 while it is at least
 * 1024, stopping at ГБ, so 2 TiB gives "2048 ГБ".
 */
internal fun formatSize(bytes: Long): String {
    if (bytes <= 0) return "—"
    val units = listOf("Б", "КБ", "МБ", "ГБ")
    var value = bytes.toDouble()
    var i = 0
    while (value >= 1024 && i < units.size - 1) { value /= 1024; i++ }
    // Bytes, and values of 10 or more, are truncated to whole numbers, e.g. 15360 gives "15 КБ"
    // and 10.9 becomes 10. Smaller values keep one decimal, e.g. 1536 gives "1.5 КБ"; Locale.US
    // keeps the point as the separator.
    return if (i == 0 || value >= 10) "${value.toLong()} ${units[i]}" else "%.1f %s".format(Locale.US, value, units[i])
}

/** Теги для UI-тестов. */
const val TAG_PHOTO_SHEET = "photo_sheet"
const val TAG_SHEET_TITLE = "sheet_title"
const val TAG_SHEET_OPEN = "sheet_open"
const val TAG_SHEET_DOWNLOAD = "sheet_download"
const val TAG_SHEET_MOVE = "sheet_move"
const val TAG_SHEET_COPY = "sheet_copy"
const val TAG_SHEET_COVER = "sheet_cover"
const val TAG_SHEET_DELETE = "sheet_delete"
const val TAG_SHEET_SHARE = "sheet_share"
const val TAG_SHEET_SETTINGS = "sheet_settings"
const val TAG_SHEET_TAG_FIELD = "sheet_tag_field"
const val TAG_SHEET_TAG_CHIP_PREFIX = "sheet_tag_chip_"
/**
 * Prefix constants are completed with the tag or suggestion text itself, so tests build the full
 * tag the same way.
 */
const val TAG_SHEET_TAG_REMOVE_PREFIX = "sheet_tag_remove_"
const val TAG_SHEET_TAG_SUGGESTION_PREFIX = "sheet_tag_suggestion_"
const val TAG_SHEET_MORE = "sheet_more"
