/*
 * Holds the album settings screen state in a single flow that every action rewrites through copy.
 * Construction triggers a load of album, members and share links. Later calls to save, create or
 * revoke each run in their own coroutine and patch only the fields they affect. On failure they
 * record the error message without clearing other data.
 */
package com.torterex.android.ui.album

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.network.dto.MemberDto
import com.torterex.android.data.network.dto.ShareLinkDto
import com.torterex.android.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumSettingsViewModel(
    private val container: AppContainer,
    private val albumId: String,
) : ViewModel() {

    data class UiState(
        val title: String = "",
        val description: String = "",
        val members: List<MemberDto> = emptyList(),
        val shareLinks: List<ShareLinkDto> = emptyList(),
        val loading: Boolean = true,
        val saved: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // The three requests run one after another. If any throws, none of the results is
            // applied, earlier state is kept and only loading and error change.
            runCatching {
                val album = container.api.album(albumId)
                val members = container.api.members(albumId)
                val links = container.api.shareLinks(albumId)
                Triple(album, members, links)
            }.onSuccess { (album, members, links) ->
                _state.update {
                    it.copy(
                        title = album.title,
                        description = album.description,
                        members = members,
                        shareLinks = links,
                        loading = false,
                        error = null,
                    )
                }
            }.onFailure { err ->
                _state.update { it.copy(loading = false, error = err.message) }
            }
        }
    }

    fun save(title: String, description: String) {
        viewModelScope.launch {
            // Only the title is trimmed before sending; the state then takes both fields from the
            // album the call returns rather than from the typed input.
            runCatching { container.api.updateAlbum(albumId, title.trim(), description) }
                .onSuccess { album ->
                    _state.update {
                        it.copy(
                            title = album.title,
                            description = album.description,
                            saved = true,
                            error = null,
                        )
                    }
                }
                .onFailure { err -> _state.update { it.copy(saved = false, error = err.message) } }
        }
    }

    fun createLink(expiresIn: String) {
        viewModelScope.launch {
            runCatching { container.api.createShareLink(albumId, expiresIn) }
                .onSuccess { link ->
                    _state.update { it.copy(shareLinks = it.shareLinks + link, error = null) }
                }
                .onFailure { err -> _state.update { it.copy(error = err.message) } }
        }
    }

    fun revokeLink(id: String) {
        viewModelScope.launch {
            runCatching { container.api.revokeShareLink(albumId, id) }
                .onSuccess {
                    _state.update {
                        // The local list drops every entry with the revoked id only after the call
                        // succeeds; a failure leaves the list unchanged.
                        it.copy(shareLinks = it.shareLinks.filter { l -> l.id != id })
                    }
                }
                .onFailure { err -> _state.update { it.copy(error = err.message) } }
        }
    }
}
