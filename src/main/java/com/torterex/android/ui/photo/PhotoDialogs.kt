/*
 * Shows three Material 3 alert dialogs for photo actions: renaming, moving to the trash, and
 * choosing an album. The caller decides when each dialog is shown and acts on its callbacks. Only
 * the rename dialog keeps state of its own, which is the text being edited. The test-tag constants
 * let UI tests find each dialog, the rename field, the confirm buttons and every album option.
 */
package com.torterex.android.ui.photo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.torterex.android.domain.model.Album

/**
 * UI tests look up these tags, so renaming a value means updating the matching tests.
 */
internal const val TAG_PHOTO_RENAME_DIALOG = "photo_rename_dialog"
internal const val TAG_PHOTO_RENAME_FIELD = "photo_rename_field"
internal const val TAG_PHOTO_RENAME_CONFIRM = "photo_rename_confirm"

internal const val TAG_PHOTO_DELETE_DIALOG = "photo_delete_dialog"
internal const val TAG_PHOTO_DELETE_CONFIRM = "photo_delete_confirm"

internal const val TAG_ALBUM_PICKER = "album_picker"
/**
 * Each album option gets this prefix plus its album id, so each id gets its own tag.
 */
internal const val TAG_ALBUM_PICKER_OPTION_PREFIX = "album_picker_option_"

@Composable
internal fun RenamePhotoDialog(initial: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // `remember` has no key, so `initial` is read only on first composition, and a later change to
    // `initial` does not reset text the user has already edited.
    var text by remember { mutableStateOf(initial) }
    // Confirm passes the text exactly as typed, without trimming, and stays disabled for blank
    // input such as "   ". Cancel and tapping outside both call onDismiss.
    AlertDialog(
        modifier = Modifier.testTag(TAG_PHOTO_RENAME_DIALOG),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag(TAG_PHOTO_RENAME_CONFIRM),
                onClick = { onConfirm(text) },
                enabled = text.isNotBlank(),
            ) { Text("Переименовать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Переименовать") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TAG_PHOTO_RENAME_FIELD),
                label = { Text("Имя файла") },
            )
        },
    )
}

@Composable
internal fun DeletePhotoDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // onConfirm takes no arguments, so the caller must track which photo is being deleted. `title`
    // appears only in the message.
    AlertDialog(
        modifier = Modifier.testTag(TAG_PHOTO_DELETE_DIALOG),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag(TAG_PHOTO_DELETE_CONFIRM),
                onClick = onConfirm,
            ) { Text("В корзину") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Удалить фото?") },
        text = { Text("«$title» будет перемещено в корзину.") },
    )
}

@Composable
internal fun AlbumPickerDialog(
    title: String,
    albums: List<Album>,
    onPick: (albumId: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot is empty because tapping an album both picks it and confirms. `onPick`
    // accepts null, but this dialog only ever passes an album's own id.
    AlertDialog(
        modifier = Modifier.testTag(TAG_ALBUM_PICKER),
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // With no albums, only this message shows, and Cancel is the only action.
                if (albums.isEmpty()) {
                    Text("Нет других альбомов")
                }
                // Long lists scroll inside the 320 dp height cap set on the Column above.
                for (album in albums) {
                    TextButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(TAG_ALBUM_PICKER_OPTION_PREFIX + album.id),
                        onClick = { onPick(album.id) },
                    ) {
                        // Shows the album title with its photo count in smaller text below it.
                        Column {
                            Text(album.title)
                            Text(
                                "${album.photosCount} фото",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
    )
}
