/*
 * Renders a scrollable album panel with the cover, summary text, navigation rows and rename/delete
 * actions, all driven by one AlbumAttributes value. AlbumAttributesPanel reads flags from that
 * value to decide which controls appear or are enabled. It holds no state of its own and hands
 * every click to a caller-supplied lambda. PanelSection gives each group a divider and heading,
 * and PanelNavRow draws the icon-and-label buttons that most sections use.
 */
package com.torterex.android.ui.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.torterex.android.domain.attributes.AlbumAttributes
import com.torterex.android.ui.common.GaloAsyncImage

/**
 * Each tag is attached with testTag to the panel root or to one button below, so changing a value
 * changes how UI tests find that node.
 */
const val TAG_ALBUM_PANEL = "album_panel"
const val TAG_PANEL_COVER_PICK = "panel_cover_pick"
const val TAG_PANEL_COVER_RESET = "panel_cover_reset"
const val TAG_PANEL_MEMBERS = "panel_members"
const val TAG_PANEL_SETTINGS = "panel_settings"
const val TAG_PANEL_SHARE = "panel_share"
const val TAG_PANEL_RENAME = "panel_rename"
const val TAG_PANEL_DELETE = "panel_delete"

@Composable
fun AlbumAttributesPanel(
    attributes: AlbumAttributes,
    onPickCover: () -> Unit,
    onResetCover: () -> Unit,
    onOpenMembers: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenShare: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then scrolling, then padding, so the 16.dp inset scrolls
    // together with the content rather than staying fixed around it.
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .testTag(TAG_ALBUM_PANEL)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Атрибуты и действия", style = MaterialTheme.typography.titleMedium)

        PanelSection("Обложка") {
            GaloAsyncImage(
                url = attributes.coverUrl,
                contentDescription = attributes.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            )
            // Cover controls appear for local albums or when editing is allowed. Reset appears
            // only when a cover URL exists, since a null cover has nothing to reset.
            if (attributes.isLocal || attributes.canEdit) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onPickCover, modifier = Modifier.testTag(TAG_PANEL_COVER_PICK)) { Text("Выбрать обложку") }
                    if (attributes.coverUrl != null) {
                        TextButton(onClick = onResetCover, modifier = Modifier.testTag(TAG_PANEL_COVER_RESET)) { Text("Сбросить") }
                    }
                }
            }
        }

        PanelSection("Информация") {
            Text(attributes.title, style = MaterialTheme.typography.titleMedium)
            if (attributes.description.isNotBlank()) {
                Text(attributes.description, style = MaterialTheme.typography.bodyMedium)
            }
            // A local album with no server id shows only the item count: 12 photos gives "12
            // элементов". Otherwise members are added, so 12 photos and 3 members give "12 фото ·
            // 3 участников".
            val stats =
                if (attributes.isLocal && attributes.serverAlbumId == null) "${attributes.photosCount} элементов"
                else "${attributes.photosCount} фото · ${attributes.membersCount} участников"
            Text(stats, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        PanelSection("Навигация") {
            // Navigation rows are always shown and only disabled by their flags. The action rows
            // below are instead left out entirely when not permitted.
            PanelNavRow(Icons.Filled.Group, "Участники", TAG_PANEL_MEMBERS, onOpenMembers, enabled = attributes.membersEnabled)
            PanelNavRow(Icons.Filled.Settings, "Настройки", TAG_PANEL_SETTINGS, onOpenSettings, enabled = attributes.settingsEnabled)
            PanelNavRow(Icons.Filled.AddLink, "Ссылки для просмотра", TAG_PANEL_SHARE, onOpenShare, enabled = attributes.shareEnabled)
        }

        // The whole section, heading included, is skipped when neither action is allowed, so no
        // empty "Действия" block appears.
        if (attributes.canRename || attributes.canDelete) {
            PanelSection("Действия") {
                if (attributes.canRename) PanelNavRow(Icons.Filled.Edit, "Переименовать", TAG_PANEL_RENAME, onRename)
                if (attributes.canDelete) PanelNavRow(Icons.Filled.Delete, "Удалить", TAG_PANEL_DELETE, onDelete, danger = true)
            }
        }
    }
}

/**
 * Wraps content in a titled group. The divider is drawn before the title, so even the first
 * section is separated from the panel header.
 */
@Composable
private fun PanelSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        HorizontalDivider()
        Text(title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/**
 * Draws a full-width TextButton holding an icon and a label, and passes enabled straight to the
 * button. The icon has a null contentDescription because the label already names the action. When
 * danger is true, the label uses the theme's error color.
 */
@Composable
private fun PanelNavRow(
    icon: ImageVector,
    label: String,
    tag: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag(tag), enabled = enabled) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(label, color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        }
    }
}
