/*
 * Holds an editable copy of the photo-info preferences, meaning which EXIF tag keys are visible
 * and their custom labels, in a StateFlow that is loaded from the server when the model is
 * created. toggle, setAll and setLabel change only local state and clear saved. save sends the
 * current set and labels, and reset sends photoInfo = null. Both go through persist, which
 * replaces local state with the server's reply. On failure the current values stay and the error
 * message is stored.
 */
package com.torterex.android.ui.photo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.network.dto.PhotoInfoPrefsDto
import com.torterex.android.data.network.dto.PreferencesDto
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.exif.EXIF_BASE
import com.torterex.android.domain.exif.EXIF_CATALOG
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Настройка атрибутов фото: видимые теги EXIF (по умолчанию EXIF_BASE) и пользовательские
 * подписи. Хранится в preferences на сервере.
 */
class AttributeSettingsViewModel(private val container: AppContainer) : ViewModel() {

    data class UiState(
        /** Видимые теги. Пустое — скрыты все; храним как есть. */
        val visible: Set<String> = EXIF_BASE.toSet(),
        /** Пользовательские подписи тегов. */
        val labels: Map<String, String> = emptyMap(),
        val loading: Boolean = true,
        val saved: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // A missing preferences or photoInfo gives null, which onSuccess maps to EXIF_BASE and
            // no labels; a failed request keeps the defaults but still ends loading.
            runCatching { container.api.meEnvelope().preferences?.photoInfo }
                .onSuccess { p ->
                    _state.update {
                        it.copy(
                            visible = p?.visible?.toSet() ?: EXIF_BASE.toSet(),
                            labels = p?.labels.orEmpty(),
                            loading = false,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message) } }
        }
    }

    fun toggle(key: String) =
        _state.update {
            val v = it.visible.toMutableSet()
            // add returns false when the key is already present, so one call flips membership: a
            // visible key becomes hidden and a hidden one becomes visible.
            if (!v.add(key)) v.remove(key)
            it.copy(visible = v, saved = false)
        }

    fun setAll(visible: Boolean) =
        _state.update { it.copy(visible = if (visible) EXIF_CATALOG.toSet() else emptySet(), saved = false) }

    fun setLabel(key: String, value: String) =
        _state.update {
            val l = it.labels.toMutableMap()
            // Blank text removes the custom label instead of storing it, so entering "  " for a
            // key drops that key's label.
            if (value.isBlank()) l.remove(key) else l[key] = value
            it.copy(labels = l, saved = false)
        }

    /**
     * The set and labels are read from the state at call time, and later edits do not change this
     * request.
     */
    fun save() = persist(PreferencesDto(photoInfo = PhotoInfoPrefsDto(_state.value.visible.toList(), _state.value.labels)))

    /** Вернуть встроенный набор (видно все EXIF_BASE) и снять с сервера. */
    fun reset() = persist(PreferencesDto(photoInfo = null))

    /**
     * The reply, not the sent prefs, becomes the state; a reply without photoInfo, as after reset,
     * restores EXIF_BASE and clears the labels.
     */
    private fun persist(prefs: PreferencesDto) {
        viewModelScope.launch {
            runCatching { container.api.savePreferences(prefs) }
                .onSuccess { saved ->
                    _state.update {
                        it.copy(
                            visible = saved.photoInfo?.visible?.toSet() ?: EXIF_BASE.toSet(),
                            labels = saved.photoInfo?.labels.orEmpty(),
                            saved = true,
                            error = null,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }
}
