/*
 * Shows and edits one album's settings. AlbumSettingsScreen gets a view model for the album from
 * the application container, collects its UiState and passes that state, together with the view
 * model's save, createLink and revokeLink, to the stateless AlbumSettingsContent. The content
 * keeps local copies of the title and description while the user types, and sends them only when
 * Save is pressed. Its other sections list members and share links from state, with buttons to
 * create and revoke links. The tag constants give UI tests fixed handles, and per-item tags add a
 * member's userId or a link's id to a prefix.
 */
package com.torterex.android.ui.album

import android.R as AndroidR
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.torterex.android.GaloApplication

/**
 * The link row tag, the revoke tag and the create tag all begin with "settings_link_", so tests
 * must match a full tag built from the id rather than the prefix alone.
 */
const val TAG_SETTINGS_TITLE_FIELD = "settings_title_field"
const val TAG_SETTINGS_DESC_FIELD = "settings_desc_field"
const val TAG_SETTINGS_SAVE = "settings_save"
const val TAG_SETTINGS_SAVED = "settings_saved"
const val TAG_SETTINGS_LINK_CREATE = "settings_link_create"
const val TAG_SETTINGS_LINK_PREFIX = "settings_link_"
const val TAG_SETTINGS_LINK_REVOKE_PREFIX = "settings_link_revoke_"
const val TAG_SETTINGS_MEMBER_PREFIX = "settings_member_"

@Composable
fun AlbumSettingsScreen(
    app: GaloApplication,
    albumId: String,
    onBack: () -> Unit,
) {
    // The initializer runs only when the owner's store has no AlbumSettingsViewModel yet. Because
    // no key is given, later calls return that same instance, even if albumId is different.
    val vm: AlbumSettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AlbumSettingsViewModel(app.container, albumId) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED. The delegate recomposes the content
    // on every new UiState.
    val state by vm.state.collectAsStateWithLifecycle()
    // Method references keep AlbumSettingsContent free of the view model, so it can run with a
    // plain UiState and lambdas.
    AlbumSettingsContent(
        state = state,
        onSave = vm::save,
        onCreateLink = vm::createLink,
        onRevokeLink = vm::revokeLink,
        onBack = onBack,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumSettingsContent(
    state: AlbumSettingsViewModel.UiState,
    onSave: (String, String) -> Unit,
    onCreateLink: (String) -> Unit,
    onRevokeLink: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Локальные редактируемые значения, инициализируются из state (и обновляются
    // при обновлении данных через remember key — они synced из state.title/description)
    var title by remember(state.title) { mutableStateOf(state.title) }
    // The remember keys reset a field only when the state's value changes. For example, if the
    // user types "Trip 2" while state.title stays "Trip", the edit survives recomposition. If a
    // reload brings state.title "Trip 2", the key changes and the field starts again from that
    // value.
    var description by remember(state.description) { mutableStateOf(state.description) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки альбома") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(AndroidR.drawable.ic_menu_revert),
                            contentDescription = "Назад",
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A non-null error is shown above every section, and the sections below still render.
            state.error?.let { msg ->
                Text(msg, color = MaterialTheme.colorScheme.error)
            }

            // ── Основная информация ──────────────────────────────────────────
            HorizontalDivider()
            Text("Альбом", style = MaterialTheme.typography.titleMedium)

            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Название") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag(TAG_SETTINGS_TITLE_FIELD),
            )
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("Описание") },
                singleLine = false,
                modifier = Modifier.fillMaxWidth().testTag(TAG_SETTINGS_DESC_FIELD),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Save sends the local edited text, not the state values, and there is no check
                // for blank or unchanged input.
                TextButton(
                    onClick = { onSave(title, description) },
                    modifier = Modifier.testTag(TAG_SETTINGS_SAVE),
                ) { Text("Сохранить") }
                // The confirmation depends only on state.saved, which the view model sets. Typing
                // again does not hide it here.
                if (state.saved) {
                    Text(
                        "Сохранено",
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.testTag(TAG_SETTINGS_SAVED),
                    )
                }
            }

            // ── Участники ────────────────────────────────────────────────────
            HorizontalDivider()
            Text("Участники", style = MaterialTheme.typography.titleMedium)
            // Each row's tag carries member.userId, and its text joins the user's name and role
            // with a middle dot.
            state.members.forEach { member ->
                Text(
                    text = "${member.user.name} · ${member.role}",
                    modifier = Modifier.fillMaxWidth().testTag("$TAG_SETTINGS_MEMBER_PREFIX${member.userId}"),
                )
            }

            // ── Ссылки для просмотра ─────────────────────────────────────────
            HorizontalDivider()
            Text("Ссылки для просмотра", style = MaterialTheme.typography.titleMedium)
            // Every link created here uses the fixed duration "168h", which is seven days. This
            // screen offers no other value.
            TextButton(
                onClick = { onCreateLink("168h") },
                modifier = Modifier.testTag(TAG_SETTINGS_LINK_CREATE),
            ) { Text("+ Создать ссылку") }
            state.shareLinks.forEach { link ->
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("$TAG_SETTINGS_LINK_PREFIX${link.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the path take the remaining width, so the revoke button
                    // stays at the row's end.
                    Text(
                        text = "/share/${link.token}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Revoking goes by link.id, not by the token that is shown.
                    TextButton(
                        onClick = { onRevokeLink(link.id) },
                        modifier = Modifier.testTag("$TAG_SETTINGS_LINK_REVOKE_PREFIX${link.id}"),
                    ) { Text("Отозвать") }
                }
            }
        }
    }
}
