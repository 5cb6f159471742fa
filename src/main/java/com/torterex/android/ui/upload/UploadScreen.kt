/*
 * Compose screen that shows an upload queue and adds media to it. UploadScreen reads jobs, albums,
 * settings and a transient message from the view model's flows and passes them to the stateless
 * UploadContent, which renders them and reports user actions through callbacks. Adding media takes
 * two steps: the picker result is held in pendingUris, then AlbumChooserDialog asks for a target
 * album, and only that selection calls vm.enqueue and clears the held list. Each message is
 * cleared after four seconds through vm.consumeMessage.
 */
package com.torterex.android.ui.upload

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.UploadJob
import com.torterex.android.domain.model.UploadStatus
import com.torterex.android.ui.GaloViewModelFactory
import kotlinx.coroutines.delay

/**
 * These tags go on the add button, the job list and the Wi-Fi switch through testTag, so UI tests
 * can find those nodes.
 */
const val TAG_UPLOAD_ADD = "upload_add"
const val TAG_UPLOAD_LIST = "upload_list"
const val TAG_UPLOAD_WIFI = "upload_wifi"

// Android-only: picker + notifications runtime permission.
@Composable
fun UploadScreen(factory: GaloViewModelFactory, onBack: () -> Unit) {
    val vm: UploadViewModel = viewModel(factory = factory)
    val jobs by vm.jobs.collectAsStateWithLifecycle()
    val albums by vm.albums.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    // The message shows for a few seconds, then is consumed.
    message?.let { LaunchedEffect(it) { delay(4_000); vm.consumeMessage() } }
    // This holds the picked media between the picker result and the album choice. With plain
    // remember it does not survive activity recreation, such as a rotation.
    var pendingUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var showAlbumChooser by remember { mutableStateOf(false) }

    // The permission result is ignored.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { }

    // The contract caps a selection at 20 items. A cancelled picker yields an empty list, and the
    // guard below stops the dialog from opening with nothing to enqueue.
    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(20),
    ) { uris ->
        if (uris.isNotEmpty()) {
            pendingUris = uris
            showAlbumChooser = true
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
            // devices skip the request. It is asked right after a pick, so the system prompt can
            // appear along with the album dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Dismissing only hides the dialog. pendingUris keeps the old picks until the next non-empty
    // pick replaces them or an album is selected.
    if (showAlbumChooser) {
        AlbumChooserDialog(
            albums = albums,
            onDismiss = { showAlbumChooser = false },
            onSelect = { albumId ->
                vm.enqueue(albumId, pendingUris)
                pendingUris = emptyList()
                showAlbumChooser = false
            },
        )
    }

    // settings is null until the first value arrives, and the == true check keeps the switch off
    // until then.
    UploadContent(
        jobs = jobs,
        wifiOnly = settings?.wifiOnlyUploads == true,
        message = message,
        onToggleWifi = vm::setWifiOnly,
        onClearCompleted = vm::clearCompleted,
        onAdd = {
            pickLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
            )
        },
        onBack = onBack,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadContent(
    jobs: List<UploadJob>,
    wifiOnly: Boolean,
    message: String?,
    onToggleWifi: (Boolean) -> Unit,
    onClearCompleted: () -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Загрузки") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = { IconButton(onClick = onClearCompleted) { Icon(Icons.Filled.DeleteSweep, "Очистить завершённые") } },
            )
        },
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The switch shows only the value from the settings flow. Tapping calls
                // vm.setWifiOnly, and the switch moves only when updated settings are emitted
                // back.
                Switch(checked = wifiOnly, onCheckedChange = onToggleWifi, modifier = Modifier.testTag(TAG_UPLOAD_WIFI))
                Text("Только Wi-Fi", modifier = Modifier.padding(start = 12.dp))
            }
            // The message shows until the four-second effect in UploadScreen consumes it, or until
            // a new message restarts that timer.
            message?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
            }
            Button(onClick = onAdd, modifier = Modifier.fillMaxWidth().padding(16.dp).testTag(TAG_UPLOAD_ADD)) {
                Icon(Icons.Filled.AddPhotoAlternate, null)
                Text("Добавить фото/видео")
            }
            if (jobs.isEmpty()) {
                Text("Очередь пуста", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp))
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize().testTag(TAG_UPLOAD_LIST)) {
                    // Rows are keyed by job id so each row keeps its identity when the list
                    // reorders or updates. Ids must be unique, because LazyColumn rejects
                    // duplicate keys.
                    items(jobs.size, key = { jobs[it].id }) { UploadRow(jobs[it]) }
                }
            }
        }
    }
}

@Composable
private fun UploadRow(job: UploadJob) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(job.filename, style = MaterialTheme.typography.bodyMedium)
            Text(statusLabel(job.status), style = MaterialTheme.typography.labelMedium)
        }
        // The bar treats progress as a percentage, so a progress of 45 draws 0.45 of the width. It
        // appears only while a job is RUNNING.
        if (job.status == UploadStatus.RUNNING) {
            LinearProgressIndicator(progress = { job.progress / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        }
        // The error text is shown whenever it is non-null, whatever the status.
        job.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The when expression must be exhaustive, so a new UploadStatus value will not compile until it
 * gets a label here.
 */
private fun statusLabel(status: UploadStatus): String = when (status) {
    UploadStatus.QUEUED -> "В очереди"
    UploadStatus.RUNNING -> "Загрузка"
    UploadStatus.SUCCESS -> "Готово"
    UploadStatus.ERROR -> "Ошибка"
}

@Composable
private fun AlbumChooserDialog(
    albums: List<Album>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // The confirm slot is left empty because tapping an album row is the confirmation. The dialog
    // closes through Cancel or the dismiss request.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("В какой альбом?") },
        text = {
            if (albums.isEmpty()) {
                // With no albums the only way out is Cancel, so the picked media is never
                // enqueued.
                Text("Нет доступных альбомов")
            } else {
                LazyColumn {
                    // Each row is keyed by album id, and tapping it passes that id to onSelect.
                    items(albums.size, key = { albums[it].id }) { idx ->
                        val album = albums[idx]
                        Text(
                            album.title,
                            modifier = Modifier.fillMaxWidth().clickable { onSelect(album.id) }.padding(vertical = 12.dp),
                        )
                    }
                }
            }
        },
    )
}
