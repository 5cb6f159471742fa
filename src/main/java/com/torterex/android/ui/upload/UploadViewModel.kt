/*
 * Exposes upload jobs, albums and settings from the app container as state for the upload screen
 * and forwards user actions to the repositories. Each repository flow stays shared while it is
 * collected and for five seconds after the last collector leaves. On creation it refreshes albums
 * and requeues pending uploads in separate coroutines. Enqueue results appear as a one-shot
 * message that the UI clears with consumeMessage.
 */
package com.torterex.android.ui.upload

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.prefs.SettingsState
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.UploadJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class UploadViewModel(private val container: AppContainer) : ViewModel() {

    val jobs: StateFlow<List<UploadJob>> = container.uploadRepository.observeJobs()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    val albums: StateFlow<List<Album>> = container.albumRepository.observeAlbums()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    /**
     * Starts from the container's current settings, and the type allows this to be null.
     */
    val settings: StateFlow<SettingsState?> = container.settingsRepository.flow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), container.currentSettings())

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        viewModelScope.launch { container.albumRepository.refresh() }
        viewModelScope.launch { container.uploadRepository.requeuePending() }
    }

    fun enqueue(albumId: String, uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // Null settings count as not limited to Wi-Fi.
            val wifiOnly = settings.value?.wifiOnlyUploads == true
            val count = container.uploadRepository.enqueue(albumId, uris, wifiOnly)
            // The message reports the count the repository returns, which can differ from
            // uris.size.
            _message.value = "В очередь добавлено файлов: $count"
        }
    }

    fun setWifiOnly(enabled: Boolean) {
        viewModelScope.launch { container.settingsRepository.setWifiOnlyUploads(enabled) }
    }

    fun clearCompleted() {
        viewModelScope.launch { container.uploadRepository.clearCompleted() }
    }

    fun consumeMessage() {
        _message.value = null
    }
}
