package com.torterex.android.di

import android.content.Context
import com.torterex.android.data.auth.SecureTokenStore
import com.torterex.android.data.auth.TokenStore
import com.torterex.android.data.db.GaloDatabase
import com.torterex.android.data.media.MediaAccess
import com.torterex.android.data.media.MediaAccessChecker
import com.torterex.android.data.media.MediaStoreDeviceSource
import com.torterex.android.data.network.AlbumSseClient
import com.torterex.android.data.network.ApiClient
import com.torterex.android.data.network.GaloApi
import com.torterex.android.data.network.HealthChecker
import com.torterex.android.data.network.PersonalSseClient
import com.torterex.android.data.prefs.SettingsRepository
import com.torterex.android.data.prefs.SettingsState
import com.torterex.android.data.repo.AlbumLiveSync
import com.torterex.android.data.repo.AlbumRepository
import com.torterex.android.data.repo.ApiAlbumRemoteSource
import com.torterex.android.data.repo.ApiPhotoRemoteSource
import com.torterex.android.data.repo.PhotoRepository
import com.torterex.android.data.repo.RoomAlbumLocalSource
import com.torterex.android.data.repo.RoomPhotoLocalSource
import com.torterex.android.data.repo.SyncRepository
import com.torterex.android.data.sync.ApiOriginalFetcher
import com.torterex.android.data.sync.ApiSyncRemote
import com.torterex.android.data.sync.DeviceLocalAssetProvider
import com.torterex.android.data.sync.DeviceMediaObserver
import com.torterex.android.data.sync.OffloadManager
import com.torterex.android.data.sync.RepositorySyncUploadQueue
import com.torterex.android.data.sync.RestoreManager
import com.torterex.android.data.sync.SyncCheck
import com.torterex.android.data.sync.SyncCoordinator
import com.torterex.android.data.sync.SyncRecovery
import com.torterex.android.data.sync.SyncRemote
import com.torterex.android.data.sync.SyncScheduler
import com.torterex.android.data.upload.UploadRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Manual service locator. Wires the settings datastore, token store, API client,
 * repositories and realtime SSE clients.
 *
 * Settings are observed and cached so the API client providers can read them
 * synchronously.
 */
class AppContainer(context: Context) {
    /**
     * Holding the application context keeps the container from retaining an Activity.
     */
    private val appContext = context.applicationContext

    val settingsRepository = SettingsRepository(appContext)
    val tokenStore: TokenStore = SecureTokenStore(appContext)

    /**
     * SupervisorJob keeps the settings collector alive if another launched child, such as a logout
     * call, fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Cached settings snapshot, kept fresh by a collector started in [start].
    @Volatile
    internal var settingsState: SettingsState? = null

    /**
     * The providers read the cache on every call. Before the first snapshot arrives, the base URL
     * is empty and insecure mode is off.
     */
    val apiClient = ApiClient(
        tokenStore = tokenStore,
        baseUrlProvider = { settingsState?.baseUrl.orEmpty() },
        insecureAllowedProvider = { settingsState?.insecureAllowed == true },
    )
    val api = GaloApi(apiClient)
    val healthChecker = HealthChecker(apiClient.client)
    val albumSseClient = AlbumSseClient(api, apiClient.sseClient)
    val personalSseClient = PersonalSseClient(api, apiClient.sseClient)

    // Single Room instance shared by the repositories below.
    private val database = GaloDatabase.create(appContext)
    /**
     * One instance is shared so album and photo repositories write through the same local source.
     */
    private val photoLocal = RoomPhotoLocalSource(database.photoDao())

    val albumRepository = AlbumRepository(
        remote = ApiAlbumRemoteSource(api),
        local = RoomAlbumLocalSource(database.albumDao()),
        photos = photoLocal,
        resolver = apiClient.objectUrls,
    )
    val photoRepository = PhotoRepository(
        remote = ApiPhotoRemoteSource(api),
        local = photoLocal,
        resolver = apiClient.objectUrls,
    )
    val albumLiveSync = AlbumLiveSync(albumRepository, personalSseClient.events())

    // Upload layer.
    val uploadRepository = UploadRepository(appContext, database.uploadDao())

    // Device backup.
    val mediaAccess: MediaAccess = MediaAccessChecker(appContext)
    val deviceSource = MediaStoreDeviceSource(appContext)
    val syncRepository = SyncRepository(database.syncDao(), deviceSource)
    val syncRemote: SyncRemote = ApiSyncRemote(api)
    val offloadManager = OffloadManager(appContext, database.syncDao())
    /** One lock for reconciles and restores, so a restore never rewrites a file a reconcile reads. */
    private val syncLock = Mutex()
    val syncCoordinator = SyncCoordinator(
        dao = database.syncDao(),
        local = DeviceLocalAssetProvider(appContext, database.syncDao(), deviceSource),
        remote = syncRemote,
        uploadQueue = RepositorySyncUploadQueue(uploadRepository) { settingsState?.wifiOnlyUploads == true },
        offloader = offloadManager,
        mutex = syncLock,
    )
    val restoreManager = RestoreManager(
        context = appContext,
        dao = database.syncDao(),
        fetcher = ApiOriginalFetcher(api, apiClient),
        lock = syncLock,
    )
    val syncRecovery = SyncRecovery(appContext, database.syncDao(), deviceSource)
    val syncCheck = SyncCheck(syncRepository, syncRecovery, restoreManager, syncCoordinator)

    /** Start observing settings and device media changes. */
    fun start() {
        // Each call to start() launches another collector and registers another observer.
        scope.launch {
            settingsRepository.flow.collect { latest ->
                val first = settingsState == null
                settingsState = latest
                // Keep the background sync worker scheduled to the Wi-Fi policy.
                runCatching { SyncScheduler.ensurePeriodic(appContext, latest.wifiOnlyUploads) }
                // Requeueing and the immediate sync happen once per collector. Later settings
                // changes only reschedule the periodic worker.
                if (first) {
                    // On the first settings snapshot, requeue pending uploads and sync once.
                    runCatching { uploadRepository.requeuePending() }
                    runCatching { SyncScheduler.runNow(appContext) }
                }
            }
        }
        // Media content changes trigger a one-shot sync.
        runCatching {
            // Sync failures from media changes are ignored, and so is a failure to register the
            // observer.
            DeviceMediaObserver(appContext) { runCatching { SyncScheduler.runNow(appContext) } }.start()
        }
    }

    fun currentSettings(): SettingsState? = settingsState
    fun baseUrl(): String? = settingsState?.baseUrl
    fun insecureAllowed(): Boolean = settingsState?.insecureAllowed == true

    /** Best-effort server logout + local clear. */
    fun logout() {
        // Read the refresh token before clear() wipes it. Local tokens are cleared even when the
        // server call is skipped or fails.
        val refresh = tokenStore.refreshToken()
        tokenStore.clear()
        // The server logout runs in the background and its failure is swallowed. A null or blank
        // token skips the call entirely.
        if (!refresh.isNullOrBlank()) scope.launch { runCatching { api.logout(refresh) } }
    }
}
