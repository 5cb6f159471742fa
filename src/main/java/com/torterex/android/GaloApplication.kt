/*
 * Application subclass that builds the dependency container at process start, registers the upload
 * notification channel, and supplies the shared Coil image loader and the WorkManager
 * configuration. onCreate starts the container and then creates the channel, and Coil and
 * WorkManager pull their objects from the two provider members.
 */
package com.torterex.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import com.torterex.android.di.AppContainer

/**
 * Coil calls newImageLoader once to build the app-wide loader used by every image request.
 * WorkManager reads workManagerConfiguration when it is first asked for, so it starts on demand.
 */
class GaloApplication : Application(), ImageLoaderFactory, Configuration.Provider {

    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException; the private setter keeps other classes from replacing
     * it.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this).also { it.start() }
        createNotificationChannels()
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * VideoFrameDecoder lets the same loader decode a frame from a video file, so video items get
     * thumbnails like still images.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components { add(VideoFrameDecoder.Factory()) }
        .crossfade(true)
        .build()

    /**
     * Creating a channel whose ID already exists does not add a second one, so running this on
     * every launch is harmless.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                UPLOAD_CHANNEL_ID,
                getString(R.string.upload_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.upload_channel_description) },
        )
    }

    companion object {
        /**
         * Notifications must use this ID to be posted on the upload channel.
         */
        const val UPLOAD_CHANNEL_ID = "galo-uploads"
    }
}
