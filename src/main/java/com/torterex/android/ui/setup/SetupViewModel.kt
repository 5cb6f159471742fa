/*
 * Holds the server setup form, validates the entered address and, after a health check succeeds,
 * saves it and signals connection. The form starts from the container's current settings and is
 * filled from the settings flow only while its address is empty. connect() rejects bad addresses
 * synchronously, then checks the server in viewModelScope. Any exception there becomes an error
 * message in UiState instead of a connected emission.
 */
package com.torterex.android.ui.setup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.prefs.SettingsState
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.ConnectionPolicy
import com.torterex.android.domain.model.InsecureConnectionBlockedException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SetupViewModel(private val container: AppContainer) : ViewModel() {

    data class UiState(
        val baseUrl: String = "",
        val insecureAllowed: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Emitted on successful connection. */
    private val _connected = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val connected: SharedFlow<Unit> = _connected.asSharedFlow()

    init {
        container.currentSettings()?.let { applySettings(it) }
        viewModelScope.launch {
            // Applies stored settings only while the form's address is empty and the stored one is
            // not, so an address already in the form is not replaced.
            container.settingsRepository.flow.collect { s ->
                if (_state.value.baseUrl.isEmpty() && s.baseUrl.isNotEmpty()) applySettings(s)
            }
        }
    }

    private fun applySettings(s: SettingsState) {
        _state.update { it.copy(baseUrl = s.baseUrl, insecureAllowed = s.insecureAllowed) }
    }

    fun onUrlChange(value: String) = _state.update { it.copy(baseUrl = value, error = null) }
    fun onInsecureChange(value: Boolean) = _state.update { it.copy(insecureAllowed = value) }

    fun connect() {
        // Only the trimmed address is validated and saved; the field keeps whatever whitespace was
        // typed.
        val url = _state.value.baseUrl.trim()
        if (url.isEmpty()) {
            _state.update { it.copy(error = "Укажите адрес сервера") }
            return
        }
        if (!ConnectionPolicy.isSecure(url) && !ConnectionPolicy.isInsecure(url)) {
            _state.update { it.copy(error = "Адрес должен начинаться с http:// или https://") }
            return
        }
        try {
            // A thrown InsecureConnectionBlockedException means the policy refused this address
            // under the current insecureAllowed flag, which shows the HTTP error.
            ConnectionPolicy.check(url, insecureAllowed = _state.value.insecureAllowed)
        } catch (e: InsecureConnectionBlockedException) {
            _state.update { it.copy(error = "HTTP запрещён. Включите режим небезопасного соединения для LAN.") }
            return
        }

        // Captured before launching, so the flag saved after the health check is the one that was
        // validated, even if the toggle changes while loading.
        val insecureAllowed = _state.value.insecureAllowed
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // Settings are written only if this check returns without throwing.
                container.healthChecker.check(url)
                container.settingsRepository.setInsecureAllowed(insecureAllowed)
                container.settingsRepository.setBaseUrl(url)
                _state.update { it.copy(loading = false) }
                _connected.emit(Unit)
            } catch (e: Exception) {
                _state.update {
                    // An exception with a null message gets the fallback text after the prefix.
                    it.copy(loading = false, error = "Не удалось подключиться: ${e.message ?: "сервер недоступен"}")
                }
            }
        }
    }
}
