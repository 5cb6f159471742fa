/*
 * Drives one album screen by merging the cached album and photos from the repositories with local
 * paging status, the caller's role and an access flag into one UiState stream. Creating it loads
 * the album and role, asks for the first photo page, and starts collecting server-sent album
 * events and album updates. Edit actions call the API and then reload the album, so the repository
 * flow emits the change. Failures go into the error field, and the paging cursor lives in Status
 * between page requests.
 */
package com.torterex.android.ui.album

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torterex.android.data.network.AlbumEvent
import com.torterex.android.di.AppContainer
import com.torterex.android.domain.model.Album
import com.torterex.android.domain.model.Photo
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumViewModel(
    private val container: AppContainer,
    private val albumId: String,
) : ViewModel() {
    data class UiState(
        val album: Album? = null,
        val role: String = "",
        val photos: List<Photo> = emptyList(),
        val loading: Boolean = true,
        val loadingMore: Boolean = false,
        val offline: Boolean = false,
        val endReached: Boolean = false,
        val error: String? = null,
        /** Set once access to the album is lost. */
        val accessLost: Boolean = false,
    )

    /**
     * Paging and error state owned by this class; loaded false shows as UiState.loading true, and
     * nextCursor is the argument for the next page request.
     */
    private data class Status(
        val loaded: Boolean = false,
        val loadingMore: Boolean = false,
        val offline: Boolean = false,
        val endReached: Boolean = false,
        val error: String? = null,
        val nextCursor: String? = null,
    )

    private val status = MutableStateFlow(Status())
    private val role = MutableStateFlow("")
    private val access = AlbumAccessTracker()

    /** Sync token is tracked in memory. */
    private var lastSync = Instant.now().toString()

    /**
     * combine emits only after all five flows have emitted once. stateIn starts from the default
     * UiState, which has loading true, and keeps the upstream alive for 5 seconds after the last
     * subscriber leaves.
     */
    val state: StateFlow<UiState> = combine(
        container.albumRepository.observeAlbum(albumId),
        container.photoRepository.observePhotos(albumId),
        status,
        role,
        access.accessLost,
    ) { album, photos, s, r, lost ->
        UiState(
            album = album,
            role = r,
            photos = photos,
            loading = !s.loaded,
            loadingMore = s.loadingMore,
            offline = s.offline,
            endReached = s.endReached,
            error = s.error,
            accessLost = lost,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState())

    init {
        viewModelScope.launch { loadAlbum() }
        // loadNextPage launches its own coroutine, so the first page loads at the same time as the
        // album.
        loadNextPage()
        observeEvents()
        observeAccess()
    }

    private suspend fun loadAlbum() {
        container.albumRepository.loadAlbum(albumId)
        // A failed role fetch is ignored, and role keeps its previous value, which is an empty
        // string at first.
        runCatching { container.api.albumEnvelope(albumId).role }
            .getOrNull()?.let { role.value = it }
    }

    fun rename(title: String) {
        val t = title.trim()
        // Titles that are blank or only whitespace are dropped without setting an error.
        if (t.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                // Reloading after the update makes observeAlbum emit the new data to state.
                container.api.updateAlbum(albumId, title = t)
                container.albumRepository.loadAlbum(albumId)
            }.onFailure { e -> status.update { it.copy(error = (e as? Exception)?.message ?: "Ошибка переименования") } }
        }
    }

    fun setCover(photoId: String) {
        viewModelScope.launch {
            runCatching {
                container.api.updateAlbum(albumId, coverPhotoId = photoId)
                container.albumRepository.loadAlbum(albumId)
            }.onFailure { e -> status.update { it.copy(error = (e as? Exception)?.message ?: "Ошибка смены обложки") } }
        }
    }

    fun resetCover() {
        viewModelScope.launch {
            runCatching {
                container.api.updateAlbum(albumId, clearCover = true)
                container.albumRepository.loadAlbum(albumId)
            }.onFailure { e -> status.update { it.copy(error = (e as? Exception)?.message ?: "Ошибка сброса обложки") } }
        }
    }

    /**
     * onDeleted runs only if deleteAlbum does not throw; otherwise the message goes to error.
     */
    fun delete(onDeleted: () -> Unit) {
        viewModelScope.launch {
            runCatching { container.api.deleteAlbum(albumId) }
                .onSuccess { onDeleted() }
                .onFailure { e -> status.update { it.copy(error = (e as? Exception)?.message ?: "Ошибка удаления") } }
        }
    }

    /** Feeds every album update to the access tracker. */
    private fun observeAccess() {
        viewModelScope.launch {
            // Every emission from observeAlbum, including null, is passed to the tracker, which
            // sets accessLost.
            container.albumRepository.observeAlbum(albumId).collect { a -> access.onAlbum(a) }
        }
    }

    private fun observeEvents() {
        viewModelScope.launch {
            container.albumSseClient.events(albumId).collect { event ->
                when (event) {
                    is AlbumEvent.PhotoUpserted -> {
                        container.photoRepository.upsert(event.photo)
                        lastSync = Instant.now().toString()
                    }
                    is AlbumEvent.PhotoDeleted -> {
                        container.photoRepository.remove(event.photoId)
                        lastSync = Instant.now().toString()
                    }
                    is AlbumEvent.SocialChanged -> {
                        // Only the one photo is refreshed, and lastSync is left unchanged.
                        container.photoRepository.refreshPhoto(event.photoId)
                    }
                    AlbumEvent.AlbumChanged -> {
                        container.albumRepository.loadAlbum(albumId)
                        lastSync = Instant.now().toString()
                    }
                    AlbumEvent.Reconnected -> {
                        // After a reconnect, photos are fetched from the last recorded time, and
                        // then that time moves to now.
                        container.photoRepository.loadSince(albumId, lastSync)
                        lastSync = Instant.now().toString()
                    }
                }
            }
        }
    }

    fun loadNextPage() {
        val current = status.value
        // Skips the call while a page is in flight, or once a loaded album has reached its end.
        if (current.loadingMore || (current.loaded && current.endReached)) return
        // loadingMore becomes true only after the first page, so the first load shows as loading
        // rather than loadingMore.
        status.update { it.copy(loadingMore = it.loaded) }
        viewModelScope.launch {
            // Uses the cursor read before the launch; null asks for the first page.
            val result = container.photoRepository.loadNextPage(albumId, current.nextCursor)
            status.update {
                // Offline results keep the old cursor and leave endReached false, so a retry
                // resumes at the same page. An online result with a null cursor sets endReached
                // true.
                it.copy(
                    loaded = true,
                    loadingMore = false,
                    offline = !result.online,
                    endReached = result.online && result.nextCursor == null,
                    error = if (result.online) null else "Нет сети — показаны кэшированные данные",
                    nextCursor = if (result.online) result.nextCursor else it.nextCursor,
                )
            }
        }
    }

    fun refresh() {
        // Clearing the cursor and loaded makes the next call fetch page one and shows loading
        // again. loadingMore is not reset, so if a page is still in flight, loadNextPage returns
        // at once.
        status.update { it.copy(loaded = false, endReached = false, nextCursor = null) }
        viewModelScope.launch { loadAlbum() }
        loadNextPage()
    }
}
