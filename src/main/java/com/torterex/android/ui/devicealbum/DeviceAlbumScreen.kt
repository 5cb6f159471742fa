/*
 * Composes one phone album screen around DeviceAlbumViewModel. It collects the view model's state,
 * album meta, role, photo info preferences and notice, and keeps the screen's own UI flags in
 * remembered state: panel, sync sheet, pickers, dialogs and the open viewer index. Either the
 * full-screen viewer or the Scaffold with grid and drawer is shown, and the sheets and dialogs are
 * layered after that. Mode choices pass through modeAction, which decides whether to apply a mode,
 * confirm it first or ask for a server album. Deletes and space freeing that need MediaStore
 * consent hand an IntentSender to result launchers, whose callbacks call back into the view model.
 */
package com.torterex.android.ui.devicealbum

import android.app.Activity
import android.content.IntentSender
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.torterex.android.GaloApplication
import com.torterex.android.data.network.dto.PhotoInfoPrefsDto
import com.torterex.android.domain.attributes.AlbumAttributeSource
import com.torterex.android.domain.attributes.AlbumAttributesResolver
import com.torterex.android.domain.exif.EXIF_BASE
import com.torterex.android.domain.model.DeviceAlbum
import com.torterex.android.domain.model.DeviceMedia
import com.torterex.android.domain.model.Photo
import com.torterex.android.domain.model.SyncMode
import com.torterex.android.ui.album.DeleteAlbumDialog
import com.torterex.android.ui.album.RenameAlbumDialog
import com.torterex.android.ui.common.GaloAsyncImage
import com.torterex.android.ui.photo.AlbumPickerDialog
import com.torterex.android.ui.photo.PhotoAttributesSheet
import com.torterex.android.ui.photo.localPhotoSheetModel
import com.torterex.android.ui.photo.serverPhotoSheetModel

/**
 * UI tests use these tags to find the screen's buttons, sheets and dialogs.
 */
const val TAG_DEVICE_ALBUM_PANEL_OPEN = "device_album_panel_open"
const val TAG_DEVICE_SYNC_OPEN = "device_sync_open"
const val TAG_DEVICE_SYNC_SHEET = "device_sync_sheet"
const val TAG_DEVICE_PICK_SERVER_ALBUM = "device_pick_server_album"
const val TAG_DEVICE_OPEN_SERVER_ALBUM = "device_open_server_album"
const val TAG_DEVICE_NEW_ALBUM_FIELD = "device_new_album_field"
const val TAG_DEVICE_NEW_ALBUM_CREATE = "device_new_album_create"
const val TAG_DEVICE_UNLINK = "device_unlink"
const val TAG_DEVICE_FREE_SPACE = "device_free_space"
const val TAG_DEVICE_RESTORE = "device_restore"
const val TAG_DEVICE_MODE_DIALOG = "device_mode_dialog"
const val TAG_DEVICE_MODE_CONFIRM = "device_mode_confirm"
const val TAG_DEVICE_NOTICE = "device_notice"
const val TAG_DEVICE_COVER_PICKER = "device_cover_picker"
/** Each option's tag is this prefix plus the MediaStore id. */
const val TAG_DEVICE_COVER_OPTION_PREFIX = "device_cover_option_"

/**
 * A phone album: its items (a tap opens [DeviceViewerScreen]), the attributes panel (local name,
 * cover, delete from the phone; the linked server album's settings through [onServerAlbumClick])
 * and the sync sheet (mode, server album, unlink, free space, restore originals). MediaStore's
 * consent dialogs go through IntentSender launchers and come back to the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceAlbumScreen(
    application: GaloApplication,
    deviceAlbumId: String,
    onServerAlbumClick: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The factory passes the app container and deviceAlbumId into the view model's constructor.
    val vm: DeviceAlbumViewModel = viewModel(
        factory = viewModelFactory { initializer { DeviceAlbumViewModel(application.container, deviceAlbumId) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val meta by vm.albumMeta.collectAsStateWithLifecycle()
    val role by vm.role.collectAsStateWithLifecycle()
    val prefs by vm.preferences.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    SetupSyncLifecycle(vm)

    // These four are kept as MutableState objects rather than delegated values, because the panel
    // and drawer below set their .value directly.
    val panelOpen = remember { mutableStateOf(false) }
    val coverPickOpen = remember { mutableStateOf(false) }
    val renameOpen = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    // These flags are read and written only in this function, so they use plain delegated state.
    var syncOpen by remember { mutableStateOf(false) }
    var targetPickOpen by remember { mutableStateOf(false) }
    // A mode change waiting for the user's yes (Confirm, ConfirmDisable).
    var modePending by remember { mutableStateOf<ModeAction?>(null) }
    // Set once the delete is confirmed: the screen leaves when the album reads empty.
    var deleting by remember { mutableStateOf(false) }
    // Non-null means the viewer covers the screen, opened at this index in state.items.
    var viewerIndex by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // MediaStore's consent comes back here, done or denied; the view model re-reads either way.
    val deleteAlbumConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) deleting = false
        // When consent is refused, deleting is cleared before the re-read, so a refused delete
        // never triggers the leave in the effect below.
        vm.refreshAfterDelete()
    }
    // The result code is ignored here; the view model re-reads the album whatever the user chose.
    val orphanConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { vm.refreshAfterOrphanDelete() }
    // Declared before its launcher because the two refer to each other: the launcher's result
    // calls freeSpace, and freeSpace launches that launcher. The lambda is assigned a few lines
    // down in the same composition, before any result can come back.
    lateinit var freeSpace: () -> Unit
    // Granted, the free-space pass runs again: what needed consent can now be written (or is gone).
    val freeSpaceConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> if (result.resultCode == Activity.RESULT_OK) freeSpace() }
    // If the view model needs consent, it hands an IntentSender to this handler, which launches
    // the consent launcher; when the user grants it, the pass runs again.
    freeSpace = { vm.freeSpace { sender -> freeSpaceConsent.launch(sender.request()) } }

    // Keyed on both values, so it re-checks whenever either changes. After a confirmed delete with
    // 5 items nothing happens; once the re-read leaves items empty, the screen calls onBack.
    LaunchedEffect(deleting, state.items) {
        if (deleting && state.items.isEmpty()) onBack()
    }

    // A non-blank display name from meta wins over the MediaStore name: a meta name of "  " falls
    // back to state.name.
    val title = meta?.displayName?.takeIf { it.isNotBlank() } ?: state.name
    // Rebuilt on every composition from the current state. The album's item count is the list
    // size, and its cover and relative path come from the first item, or null and "" when the
    // album is empty.
    val attributes = AlbumAttributesResolver.resolve(
        AlbumAttributeSource.Local(
            device = DeviceAlbum(
                id = deviceAlbumId,
                name = state.name,
                itemCount = state.items.size,
                coverUri = state.items.firstOrNull()?.uri,
                relativePath = state.items.firstOrNull()?.relativePath.orEmpty(),
            ),
            title = title,
            // A chosen cover wins over the album's first item, as on the album tiles.
            coverUrl = meta?.coverUri ?: state.items.firstOrNull()?.uri,
            linkedServer = state.serverAlbums.firstOrNull { it.id == state.serverAlbumId },
            role = role.takeIf { it.isNotEmpty() },
        ),
    )

    // PickTarget sets the mode before opening the picker, so the mode stays set even if the picker
    // is dismissed. Confirm and ConfirmDisable are only stored here; the mode is applied in the
    // dialog's confirm.
    fun onMode(candidate: SyncMode) {
        when (val action = modeAction(state, candidate)) {
            // null means the candidate is already the current mode, so nothing changes.
            null -> Unit
            is ModeAction.Apply -> vm.setMode(action.mode)
            is ModeAction.PickTarget -> {
                vm.setMode(action.mode)
                targetPickOpen = true
            }
            is ModeAction.Confirm, is ModeAction.ConfirmDisable -> modePending = action
        }
    }

    // Copied into a local val so the null check smart-casts it to Int; a delegated property cannot
    // be smart-cast.
    val index = viewerIndex
    if (index != null) {
        // Registered only while the viewer shows, so back closes the viewer instead of leaving the
        // album.
        BackHandler { viewerIndex = null }
        // The viewer gets the whole item list plus a start index. tagsSection builds the sheet for
        // whichever item is showing, using the server photo id mapped to that item's MediaStore
        // id.
        DeviceViewerScreen(
            items = state.items,
            initialIndex = index,
            onBack = { viewerIndex = null },
            serverPhotoByMediaId = state.serverPhotoByMediaId,
            tagsSection = { media ->
                DeviceItemSheet(
                    vm = vm,
                    media = media,
                    serverPhotoId = state.serverPhotoByMediaId[media.id],
                    orphaned = media.id in state.orphanedMediaIds,
                    role = role,
                    prefs = prefs,
                    onDeleteOrphan = {
                        vm.deleteOrphanedFromDevice(media.id) { orphanConsent.launch(it.request()) }
                    },
                )
            },
            originalSourceProvider = vm::originalSource,
        )
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            // The title stays on one line, cut with an ellipsis, and the current
                            // sync mode is shown under it.
                            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(modeLabel(state.mode), style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                    },
                    actions = {
                        IconButton(onClick = { syncOpen = true }, modifier = Modifier.testTag(TAG_DEVICE_SYNC_OPEN)) {
                            Icon(Icons.Filled.Sync, contentDescription = "Синхронизация")
                        }
                        IconButton(
                            onClick = { panelOpen.value = true },
                            modifier = Modifier.testTag(TAG_DEVICE_ALBUM_PANEL_OPEN),
                        ) { Icon(Icons.Filled.Info, contentDescription = "Атрибуты и действия") }
                    },
                )
            },
        ) { padding ->
            DeviceAlbumContentPanel(
                padding = padding,
                panelOpen = panelOpen,
                attributes = attributes,
                onResetCover = { vm.setCover(null) },
                // Unlinked, the album's settings are its sync settings.
                onOpenServerSettings = { state.serverAlbumId?.let(onServerAlbumClick) ?: run { syncOpen = true } },
                scope = scope,
                drawerState = drawerState,
                coverPickOpen = coverPickOpen,
                renameOpen = renameOpen,
                deleteOpen = deleteOpen,
                state = state,
                onOpen = { viewerIndex = it },
            )
        }
    }

    // skipPartiallyExpanded opens the sheet fully in one step, so every sync action is in view.
    if (syncOpen) {
        ModalBottomSheet(
            onDismissRequest = { syncOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // onFreeSpace gets the same freeSpace lambda that the consent result re-runs, so a
            // pass started from the sheet and a retry after consent behave alike.
            DeviceSyncSheet(
                state = state,
                serverTitle = state.serverAlbums.firstOrNull { it.id == state.serverAlbumId }?.title,
                onMode = ::onMode,
                onPickTarget = { targetPickOpen = true },
                onCreate = vm::createAlbum,
                onOpenServerAlbum = onServerAlbumClick,
                onUnlink = vm::unlink,
                onFreeSpace = freeSpace,
                onRestore = vm::restoreOriginals,
            )
        }
    }
    // A pick of null only closes the picker and leaves the current target as it was.
    if (targetPickOpen) {
        AlbumPickerDialog(
            title = "Альбом на сервере",
            albums = state.serverAlbums,
            onPick = { albumId ->
                targetPickOpen = false
                if (albumId != null) vm.setTarget(albumId)
            },
            onDismiss = { targetPickOpen = false },
        )
    }
    // The dialog is cleared before the mode is applied. The state read in onConfirm is the one
    // from the last composition, so a Confirm made while no server album is linked opens the
    // picker.
    modePending?.let { action ->
        ModeConfirmDialog(
            action = action,
            onConfirm = {
                modePending = null
                vm.setMode(action.mode)
                // Moving with no server album yet asks for one, as PickTarget does.
                if (action is ModeAction.Confirm && state.serverAlbumId == null) targetPickOpen = true
            },
            onDismiss = { modePending = null },
        )
    }
    // A tap outside and the OK button both call dismissNotice.
    notice?.let { text ->
        AlertDialog(
            modifier = Modifier.testTag(TAG_DEVICE_NOTICE),
            onDismissRequest = vm::dismissNotice,
            text = { Text(text) },
            confirmButton = { TextButton(onClick = vm::dismissNotice) { Text("OK") } },
        )
    }
    // The field starts from the shown title, which is the meta name when there is one. The dialog
    // closes right after renameAlbum is called, without waiting for its result.
    if (renameOpen.value) {
        RenameAlbumDialog(
            initial = title,
            onConfirm = { name ->
                vm.renameAlbum(name)
                renameOpen.value = false
            },
            onDismiss = { renameOpen.value = false },
        )
    }
    // The picked item's URI goes to setCover; the panel's reset passes null instead.
    if (coverPickOpen.value) {
        DeviceCoverPickerDialog(
            items = state.items,
            onPick = { uri ->
                vm.setCover(uri)
                coverPickOpen.value = false
            },
            onDismiss = { coverPickOpen.value = false },
        )
    }
    // deleting is set before deleteAlbum, so the effect above can leave once the album reads
    // empty. A delete that needs consent comes back through deleteAlbumConsent.
    if (deleteOpen.value) {
        DeleteAlbumDialog(
            title = title,
            onConfirm = {
                deleteOpen.value = false
                deleting = true
                vm.deleteAlbum { deleteAlbumConsent.launch(it.request()) }
            },
            onDismiss = { deleteOpen.value = false },
        )
    }
}

/**
 * Wraps an IntentSender in the request type that the StartIntentSenderForResult contract takes.
 */
private fun IntentSender.request(): IntentSenderRequest = IntentSenderRequest.Builder(this).build()

/**
 * What picking [candidate] leads to: nothing for the current mode; turning sync off and starting to
 * move originals off the phone ask first; a mode with no server album yet asks for the album.
 */
internal fun modeAction(state: DeviceAlbumViewModel.UiState, candidate: SyncMode): ModeAction? = when {
    // The branches run in order. With no server album, MOVE still returns Confirm rather than
    // PickTarget, and the confirm dialog then opens the picker. DISABLED always asks first,
    // whatever the link. Any other new mode with no server album returns PickTarget, and with one
    // it returns Apply.
    candidate == state.mode -> null
    candidate == SyncMode.DISABLED -> ModeAction.ConfirmDisable(candidate)
    candidate == SyncMode.MOVE -> ModeAction.Confirm(candidate)
    state.serverAlbumId == null -> ModeAction.PickTarget(candidate)
    else -> ModeAction.Apply(candidate)
}

@Composable
private fun ModeConfirmDialog(action: ModeAction, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Only Confirm and ConfirmDisable reach this dialog, so anything that is not ConfirmDisable
    // shows the move text.
    val leaving = action is ModeAction.ConfirmDisable
    AlertDialog(
        modifier = Modifier.testTag(TAG_DEVICE_MODE_DIALOG),
        onDismissRequest = onDismiss,
        title = { Text(if (leaving) "Выключить синхронизацию?" else "Перенос") },
        text = {
            Text(
                if (leaving) {
                    "Связь с альбомом на сервере снимется; файлы на телефоне и на сервере останутся."
                } else {
                    "Загруженные оригиналы можно будет заменить на телефоне уменьшенными копиями " +
                        "(«Освободить место»); «Вернуть оригиналы» возвращает их."
                },
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag(TAG_DEVICE_MODE_CONFIRM)) {
                Text(if (leaving) "Выключить" else "Включить")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** The sync settings: mode, the server album (chosen, or a new one by name), unlink, and the
 *  free-space and restore actions with their counts. */
@Composable
private fun DeviceSyncSheet(
    state: DeviceAlbumViewModel.UiState,
    serverTitle: String?,
    onMode: (SyncMode) -> Unit,
    onPickTarget: () -> Unit,
    onCreate: (String) -> Unit,
    onOpenServerAlbum: (String) -> Unit,
    onUnlink: () -> Unit,
    onFreeSpace: () -> Unit,
    onRestore: () -> Unit,
) {
    // Remembered inside the sheet, so a half-typed name is dropped when the sheet closes and
    // leaves composition.
    var newName by remember { mutableStateOf("") }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().testTag(TAG_DEVICE_SYNC_SHEET).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text("Синхронизация", style = MaterialTheme.typography.titleMedium) }
        // Every SyncMode is passed in declaration order.
        syncModeItems(SyncMode.entries, state, onMode)
        item {
            HorizontalDivider()
            Text("Альбом на сервере", style = MaterialTheme.typography.titleSmall)
            Text(
                when {
                    // With no link the label reads as not chosen. A link found in the loaded
                    // server albums shows that album's title, and a link missing from that list
                    // shows a generic linked label.
                    state.serverAlbumId == null -> "Не выбран"
                    serverTitle != null -> serverTitle
                    else -> "Связан"
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onPickTarget, modifier = Modifier.testTag(TAG_DEVICE_PICK_SERVER_ALBUM)) {
                    Text("Выбрать")
                }
                // Opening the album's settings and unlinking are offered only while an album is
                // linked.
                state.serverAlbumId?.let { id ->
                    TextButton(
                        onClick = { onOpenServerAlbum(id) },
                        modifier = Modifier.testTag(TAG_DEVICE_OPEN_SERVER_ALBUM),
                    ) { Text("Настройки альбома") }
                    TextButton(onClick = onUnlink, modifier = Modifier.testTag(TAG_DEVICE_UNLINK)) {
                        Text("Отвязать", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    singleLine = true,
                    label = { Text("Новый альбом") },
                    modifier = Modifier.weight(1f).testTag(TAG_DEVICE_NEW_ALBUM_FIELD),
                )
                // Disabled for a blank name. The name is passed untrimmed, and the field is
                // cleared right after the call, without waiting for the album to be created.
                TextButton(
                    onClick = {
                        onCreate(newName)
                        newName = ""
                    },
                    enabled = newName.isNotBlank(),
                    modifier = Modifier.testTag(TAG_DEVICE_NEW_ALBUM_CREATE),
                ) { Text("Создать") }
            }
        }
        item {
            HorizontalDivider()
            // Each button is enabled only when its count is above zero, and the count is shown in
            // its label: 0 items awaiting freeing leaves free space disabled.
            Button(
                onClick = onFreeSpace,
                enabled = state.awaitingFree > 0,
                modifier = Modifier.fillMaxWidth().testTag(TAG_DEVICE_FREE_SPACE),
            ) { Text("Освободить место (${state.awaitingFree})") }
            OutlinedButton(
                onClick = onRestore,
                enabled = state.previewCount > 0,
                modifier = Modifier.fillMaxWidth().testTag(TAG_DEVICE_RESTORE),
            ) { Text("Вернуть оригиналы (${state.previewCount})") }
        }
    }
}

/**
 * The viewer's sheet for one phone item. With a server copy: its attributes and tags, setting it
 * as the linked album's cover and deleting it from the server, as the role allows. Without one:
 * the file's own facts; an orphan can be deleted from the phone.
 */
@Composable
private fun DeviceItemSheet(
    vm: DeviceAlbumViewModel,
    media: DeviceMedia,
    serverPhotoId: String?,
    orphaned: Boolean,
    role: String,
    prefs: PhotoInfoPrefsDto?,
    onDeleteOrphan: () -> Unit,
) {
    // Keyed on serverPhotoId, so the photo reloads when the id changes. It stays null until
    // loaded, so the local sheet shows first and then switches; with no id it stays null.
    val photo by produceState<Photo?>(null, serverPhotoId) {
        value = serverPhotoId?.let { vm.serverPhoto(it) }
    }
    val server = photo
    // No server copy, or not loaded yet: the file's own facts are shown, and deletion from the
    // phone is offered only for an orphan.
    if (server == null) {
        PhotoAttributesSheet(
            model = localPhotoSheetModel(media),
            onDelete = if (orphaned) onDeleteOrphan else null,
            deleteLabel = "Удалить с телефона",
        )
        return
    }
    // Reset for each photo id, so the full EXIF list closes when another item's copy is shown.
    var showAll by remember(server.id) { mutableStateOf(false) }
    // Tag edits show at once; the server's answer is stored by the view model.
    var tags by remember(server) { mutableStateOf(server.tags.map { it.name }) }
    // Fetched once per photo with an empty query; the suggestions then drop tags already on the
    // photo, compared case-insensitively.
    val known by produceState(emptyList<String>(), server.id) { value = vm.tagSuggestions("") }
    // The visible EXIF keys come from the user's preferences, or from EXIF_BASE when there are
    // none. The model's tags are replaced by the local list, so edits show at once.
    val model = serverPhotoSheetModel(
        photo = server,
        role = role,
        visible = prefs?.visible?.toSet() ?: EXIF_BASE.toSet(),
        labels = prefs?.labels ?: emptyMap(),
        showAll = showAll,
    ).copy(tags = tags)
    // onSetCover and onDelete are passed as null when the model's role check denies them. Adding
    // trims the name and skips it locally when it already exists in any case: with ["Sea"], adding
    // " sea " still calls the view model but leaves the list unchanged.
    PhotoAttributesSheet(
        model = model,
        onSetCover = if (model.canSetCover) { { vm.setServerCover(server.id) } } else null,
        onDelete = if (model.canDelete) { { vm.deleteServerPhoto(server.id) } } else null,
        deleteLabel = "Удалить с сервера",
        onAddTag = { name ->
            vm.addServerTag(server.id, name)
            val trimmed = name.trim()
            if (tags.none { it.equals(trimmed, ignoreCase = true) }) tags = tags + trimmed
        },
        onRemoveTag = { name ->
            vm.removeServerTag(server.id, name)
            tags = tags - name
        },
        tagSuggestions = known.filter { k -> tags.none { it.equals(k, ignoreCase = true) } },
        onInfo = { showAll = true },
    )
}

/** Picks the album's cover among its own items; the pick hands on the item's URI. */
@Composable
private fun DeviceCoverPickerDialog(
    items: List<DeviceMedia>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button: a tap on an image is the pick, and the only button closes the
    // dialog.
    AlertDialog(
        modifier = Modifier.testTag(TAG_DEVICE_COVER_PICKER),
        onDismissRequest = onDismiss,
        title = { Text("Обложка альбома") },
        text = {
            if (items.isEmpty()) {
                Text("В альбоме нет фото")
            } else {
                // The 360 dp height cap keeps the grid inside the dialog, scrolling when there are
                // more items than fit.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.heightIn(max = 360.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Items are keyed by MediaStore id, and every cell shares the same null
                    // content type.
                    items(
                        count = items.size,
                        key = coverItemKeyLookup({ media: DeviceMedia -> media.id }, items),
                        contentType = itemContentTypeLookup(coverNullContentType, items),
                    ) { index ->
                        val media = items[index]
                        // The click lambda is remembered per onPick and media pair, so
                        // recomposition reuses the same lambda for each cell.
                        GaloAsyncImage(
                            url = media.uri,
                            contentDescription = media.displayName,
                            modifier = Modifier
                                .aspectRatio(1f)
                                .testTag(TAG_DEVICE_COVER_OPTION_PREFIX + media.id)
                                .clickable(onClick = remember(onPick, media) { mediaPickAction(onPick, media) }),
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
