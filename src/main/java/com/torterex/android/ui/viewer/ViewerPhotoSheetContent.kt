/*
 * Builds the attributes sheet for one server photo. It reads the attribute prefs and role, builds
 * the sheet model from them, and wires each sheet action. Some actions call the view model
 * directly. Rename, copy or move, and delete instead write the photo into the MutableState holders
 * passed in. Tag suggestions come from the view model for the current query and are filtered
 * against tags the photo already has.
 */
package com.torterex.android.ui.viewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.torterex.android.data.network.dto.PhotoInfoPrefsDto
import com.torterex.android.domain.exif.EXIF_BASE
import com.torterex.android.domain.model.Photo
import com.torterex.android.ui.photo.PhotoAttributesSheet
import com.torterex.android.ui.photo.serverPhotoSheetModel

/**
 * The attributes sheet body for a server photo in the viewer. Per-photo state
 * (the "show all attributes" toggle, the tag query and its suggestions) is
 * reset whenever the photo id changes.
 */
internal class ViewerPhotoSheetContent(
    private val viewModel: ViewerViewModel,
    private val context: Context,
    private val albumId: String,
    private val onOpenAttributeSettings: () -> Unit,
    private val prefs: State<PhotoInfoPrefsDto?>,
    private val role: State<String>,
    private val renameFor: MutableState<Photo?>,
    private val transferFor: MutableState<Pair<Photo, Boolean>?>,
    private val deleteFor: MutableState<Photo?>,
) {
    @Composable
    operator fun invoke(photo: Photo) {
        val prefsValue = prefs.value
        // Until prefs arrive (null), the visible set falls back to EXIF_BASE and the labels to an
        // empty map.
        val visible = prefsValue?.visible?.toSet() ?: EXIF_BASE.toSet()
        val labels = prefsValue?.labels ?: emptyMap()
        val showAllAttributes = remember(photo.id) { mutableStateOf(false) }
        val tagQuery = remember(photo.id) { mutableStateOf("") }
        val tags = remember(photo.id) { mutableStateOf<List<String>>(emptyList()) }

        // Reload the tag suggestions whenever the query changes.
        LaunchedEffect(tagQuery.value) {
            // When the key changes, Compose cancels the running effect before launching the next
            // one. A stale lookup therefore cannot overwrite the result for a newer query.
            tags.value = viewModel.tagSuggestions(tagQuery.value)
        }

        // The model is rebuilt on every recomposition, and the suggestion filter compares its tags
        // ignoring case. For example, known tags Beach and sun against the photo tag beach leave
        // only sun.
        val model = serverPhotoSheetModel(photo, role.value, visible, labels, showAllAttributes.value)

        // Suggestions = known tags the photo doesn't already carry.
        val suggestions = tags.value.filter { known ->
            model.tags.none { it.equals(known, ignoreCase = true) }
        }

        // Callbacks are remembered on their keys, so they keep their identity across
        // recompositions of the same photo. Copy and move share transferFor, set to true for copy
        // and false for move. Cover and delete become null when the model's flags disallow them.
        PhotoAttributesSheet(
            model = model,
            onTitleClick = remember(photo) { { renameFor.value = photo; Unit } },
            onDownload = remember(photo, context) {
                {
                    // Without a download URL the action does nothing.
                    photo.downloadUrl?.let { downloadUrl ->
                        runCatching {
                            // runCatching swallows the exception thrown when no activity can
                            // handle the view intent.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                        }
                    }
                    // The explicit Unit keeps the lambda typed as returning Unit.
                    Unit
                }
            },
            onCopy = remember(photo) { { transferFor.value = photo to true; Unit } },
            onMove = remember(photo) { { transferFor.value = photo to false; Unit } },
            // Cover and delete are offered only when the role allows them (the model's flags).
            onSetCover = remember(viewModel, albumId, photo) { { viewModel.setCover(albumId, photo.id); Unit } }
                .takeIf { model.canSetCover },
            onDelete = remember(photo) { { deleteFor.value = photo; Unit } }.takeIf { model.canDelete },
            // Shares the download link through the system share sheet; a no-op without one.
            onShare = remember(photo, context) {
                {
                    photo.downloadUrl?.let { link ->
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                        // The chooser is titled with the photo's original filename, and a failed
                        // launch is ignored.
                        runCatching { context.startActivity(Intent.createChooser(send, photo.originalFilename)) }
                    }
                    Unit
                }
            },
            onSettings = onOpenAttributeSettings,
            onAddTag = remember(viewModel, photo) { { tag: String -> viewModel.addTag(photo.id, tag) } },
            onRemoveTag = remember(viewModel, photo) { { tag: String -> viewModel.removeTag(photo.id, tag) } },
            tagSuggestions = suggestions,
            onInfo = remember(showAllAttributes) { { showAllAttributes.value = true; Unit } },
        )
    }
}
