/*
 * Backs a photo viewer for one album by exposing that album's photos and the album list as state
 * flows from the repositories, and by fetching the caller's role and photo-info preferences once
 * at creation. Each edit action calls the network API in the view model's scope. On success it
 * either upserts the returned photo or removes it from the photo repository, which updates the
 * photos flow. Failures are swallowed without surfacing an error.
 */
package com.torterex.android.ui.viewer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.network.dto.PhotoInfoPrefsDto
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.Photo
import com.torterex.android.domain.model.Tag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ViewerViewModel(
    private val container: AppContainer,
    private val albumId: String,
) : ViewModel() {
    /**
     * Upstream collection starts only when the UI subscribes and stops 5 seconds after the last
     * subscriber leaves, so a brief configuration change keeps it running.
     */
    val photos: StateFlow<List<Photo>> = container.photoRepository.observePhotos(albumId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _role = MutableStateFlow("")
    val role = _role.asStateFlow()
    private val _preferences = MutableStateFlow<PhotoInfoPrefsDto?>(null)
    val preferences = _preferences.asStateFlow()
    val albums: StateFlow<List<Album>> = container.albumRepository.observeAlbums()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        viewModelScope.launch {
            // When this runs no collector has subscribed yet, so photos still holds its initial
            // empty list and the load call is made with a null second argument.
            if (photos.value.isEmpty()) container.photoRepository.loadNextPage(albumId, null)
        }
        viewModelScope.launch {
            // If the request fails or returns a null role, role keeps its empty initial value.
            runCatching { container.api.albumEnvelope(albumId).role }.getOrNull()?.let { _role.value = it }
        }
        viewModelScope.launch {
            runCatching { container.api.meEnvelope().preferences?.photoInfo }.getOrNull()?.let { _preferences.value = it }
        }
    }

    /**
     * Only tag names are returned, and any API failure yields an empty list rather than an error.
     */
    suspend fun tagSuggestions(query: String): List<String> =
        runCatching { container.api.tags(query).map { it.name } }.getOrDefault(emptyList())

    fun rename(photoId: String, name: String) {
        // For example "  Beach " is sent as "Beach", and a blank name returns without any request.
        val clean = name.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch {
            runCatching { container.api.renamePhoto(photoId, clean) }
                .onSuccess { container.photoRepository.upsert(it) }
        }
    }
    fun delete(photoId: String) {
        viewModelScope.launch {
            runCatching { container.api.deletePhoto(photoId) }
                .onSuccess { container.photoRepository.remove(photoId) }
        }
    }
    /**
     * Like delete, the photo leaves this album's local list only after the server confirms the
     * move.
     */
    fun move(photoId: String, targetAlbumId: String) {
        viewModelScope.launch {
            runCatching { container.api.movePhotos(listOf(photoId), targetAlbumId) }
                .onSuccess { container.photoRepository.remove(photoId) }
        }
    }
    fun copy(photoId: String, targetAlbumId: String) {
        viewModelScope.launch {
            // Local state is untouched because the photo stays in this album.
            runCatching { container.api.copyPhotos(listOf(photoId), targetAlbumId) }
        }
    }
    fun setCover(targetAlbumId: String, photoId: String) {
        viewModelScope.launch {
            runCatching { container.api.updateAlbum(targetAlbumId, coverPhotoId = photoId) }
        }
    }
    fun addTag(photoId: String, name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch {
            runCatching { container.api.addTag(photoId, clean) }
                .onSuccess { container.photoRepository.upsert(it) }
        }
    }
    fun removeTag(photoId: String, tagName: String) {
        viewModelScope.launch {
            // Matches the cached photo's tags by name ignoring case, so "beach" finds "Beach". A
            // missing photo or tag falls back to a placeholder with a blank id.
            val tag = photos.value.firstOrNull { it.id == photoId }?.tags
                ?.firstOrNull { it.name.equals(tagName, ignoreCase = true) }
                ?: Tag("", tagName)
            // Only tags with a known id can be removed.
            if (tag.id.isBlank()) return@launch
            runCatching { container.api.removeTag(photoId, tag.id) }
                .onSuccess { container.photoRepository.upsert(it) }
        }
    }
    fun download(photo: Photo, onOpen: (String) -> Unit) {
        // Does nothing when the photo has no download URL.
        photo.downloadUrl?.let(onOpen)
    }
}
