package com.torterex.android.testing

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.torterex.android.GaloApplication
import com.torterex.android.data.prefs.SettingsState
import com.torterex.android.domain.model.AlbumSortChoice
import com.torterex.stubs.phone.PhoneKeyStore
import com.torterex.stubs.phone.PhoneMediaStore
import com.torterex.stubs.server.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * What the tests start the app in: the server stand-in (one per Robolectric sandbox, on 127.0.0.1), the
 * phone stand-ins, and the app as GaloApplication built it, pointed and signed in the way its screens do.
 */
object TestWorld {
    val server: StubServer by lazy { StubServer.start(port = 0) }

    val app: GaloApplication get() = ApplicationProvider.getApplicationContext()

    /** A fresh install, to call first in each test: the WorkManager and the settings DataStore are process-wide
     *  singletons that outlive a test (the WorkManager would still run the previous test's app and its
     *  container), so this binds a test WorkManager to this app, installs the phone's keystore and media
     *  library stand-ins, gives the settings back their fresh-install values and then starts the app's
     *  container again, as GaloApplication does, on all of these. */
    fun phone(): PhoneMediaStore {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        PhoneKeyStore.install()
        val media = PhoneMediaStore.install()
        val settings = app.container.settingsRepository
        runBlocking {
            settings.clear()
            settings.setWifiOnlyUploads(false)
            settings.setChoice(AlbumSortChoice())
        }
        app.onCreate()
        waitUntil { app.container.currentSettings() == SettingsState("", false, false) }
        return media
    }

    /** Saves the server stand-in's URL as the Setup screen does and waits until the container reads it. */
    fun connect() {
        runBlocking { app.container.settingsRepository.setInsecureAllowed(true) }
        pointAt(server.baseUrl)
    }

    /** Saves [url] as the server's address, as the Setup screen does, and waits until the container reads it. */
    fun pointAt(url: String) {
        runBlocking { app.container.settingsRepository.setBaseUrl(url) }
        waitUntil { app.container.baseUrl() == url }
    }

    /** Registers a new account on the server stand-in and keeps its tokens, as the Auth screen does. */
    fun signUp(name: String = "Tester", password: String = PASSWORD): String {
        val email = "u${UUID.randomUUID().toString().take(8)}@example.com"
        val tokens = runBlocking { app.container.api.register(email, null, password, name) }
        app.container.tokenStore.save(tokens.accessToken, tokens.refreshToken)
        return email
    }

    /** connect() then signUp(): the state of a signed-in user; returns the account's email. */
    fun signedIn(): String {
        phone()
        connect()
        return signUp()
    }

    /** Polls [condition], letting the main looper run between polls (WorkManager and Compose post there). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    const val PASSWORD = "password123"
}
