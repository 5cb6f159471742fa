/*
 * Watches the shared image and video collections, including descendant URIs, and runs a callback
 * on the main thread for every change notification; start and stop register and unregister one
 * shared observer.
 */
package com.torterex.android.data.sync

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Контент-обсервер для [MediaStore.Images] и [MediaStore.Video]; на каждое изменение
 * вызывает [onChanged] на главном потоке. Ошибки регистрации игнорируются.
 */
class DeviceMediaObserver(
    private val context: Context,
    private val onChanged: () -> Unit,
) {
    /**
     * Both onChange overloads are overridden so the callback fires whichever variant the platform
     * calls; selfChange and the uri are ignored.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = onChanged()
        override fun onChange(selfChange: Boolean, uri: Uri?) = onChanged()
    }

    fun start() {
        runCatching {
            context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
            context.contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
        }
    }

    fun stop() {
        runCatching {
            context.contentResolver.unregisterContentObserver(observer)
        }
    }
}
