/*
 * Checks that the Albums screen follows changes another HTTP client makes on the server, and that
 * the app's personal event stream closes its socket once nothing collects it. The first test signs
 * in and waits until the backend holds a personal subscription for the user. It then creates,
 * renames and deletes albums through plain OkHttp calls, waiting for each change to show or vanish
 * on screen. Next it points the app at a socket that refuses service, changes an album meanwhile,
 * points the app back and advances the looper clock until the change appears. The second test
 * plays the server on a raw socket.
 */
package com.torterex.android

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.stubs.server.PhotoBackend
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: the Albums list follows the server's personal stream, changed by another client. */
@RunWith(RobolectricTestRunner::class)
class LiveAlbumListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun serverChangesReachTheListWithoutARefresh() {
        TestWorld.signedIn()
        val me = runBlocking { TestWorld.app.container.api.me() }.id
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Пока нет альбомов")
            // Only changes made while a stream is open get pushed, so nothing is changed until the
            // backend holds a subscription for this user.
            TestWorld.waitUntil { streamsOf(me) > 0 }

            val id = Json.parseToJsonElement(call("POST", "api/albums", """{"title":"Spring"}"""))
                .jsonObject["album"]!!.jsonObject["id"]!!.jsonPrimitive.content
            waitText("Spring")
            call("PATCH", "api/albums/$id", """{"title":"Summer"}""")
            waitText("Summer")
            // Waiting for the old title to vanish proves the rename replaced the entry rather than
            // adding one.
            waitText("Spring", shown = false)
            call("DELETE", "api/albums/$id")
            waitText("Summer", shown = false)

            // The stream drops while the server can't be reached: what changed meanwhile shows once the
            // stream is open again.
            val kept = Json.parseToJsonElement(call("POST", "api/albums", """{"title":"Autumn"}"""))
                .jsonObject["album"]!!.jsonObject["id"]!!.jsonPrimitive.content
            waitText("Autumn")
            ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { unreachable ->
                val refused = AtomicInteger()
                // Each connection is closed at once and counted; once the socket closes, accept
                // throws and runCatching ends the loop.
                thread(isDaemon = true) { runCatching { while (true) unreachable.accept().close().also { refused.incrementAndGet() } } }
                TestWorld.pointAt("http://127.0.0.1:${unreachable.localPort}")
                // Closing the backend's streams makes the app reconnect, and its reconnects now
                // reach the refusing socket.
                TestWorld.server.backend.closeStreams()
                // Two refused connections show the app retried; backoff moves the clock past each
                // retry delay.
                TestWorld.waitUntil { backoff(); refused.get() >= 2 }
                // This rename can only reach the screen through what the app does after it
                // reconnects.
                call("PATCH", "api/albums/$kept", """{"title":"Winter"}""")
                TestWorld.pointAt(TestWorld.server.baseUrl)
            }
            TestWorld.waitUntil { backoff(); compose.onAllNodesWithText("Winter").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aStreamNoLongerCollectedClosesItsConnection() {
        TestWorld.signedIn()
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            TestWorld.pointAt("http://127.0.0.1:${server.localPort}")
            // The collector runs on Dispatchers.IO so that this thread is free to act as the
            // server below.
            val collecting = CoroutineScope(Dispatchers.IO).launch { TestWorld.app.container.personalSseClient.events().collect {} }
            server.accept().use { stream ->
                stream.soTimeout = 5_000
                val input = stream.getInputStream().bufferedReader()
                // Reads the request headers up to the blank line that ends them, without checking
                // them.
                while (input.readLine().isNotEmpty()) Unit
                stream.getOutputStream().apply { write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n".toByteArray()); flush() }
                runBlocking { collecting.cancelAndJoin() }
                // The app closes the connection: the read ends instead of timing out.
                assertEquals(-1, try { input.read() } catch (_: SocketException) { -1 })
            }
        }
    }

    /** The stream's reconnect backoff runs on the main looper's clock: moves it on. */
    private fun backoff() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Another client of the server: plain HTTP with this account's access token. */
    private fun call(method: String, path: String, json: String? = null): String {
        // Calls always go to the backend's own address, so they work while the app points at the
        // refusing socket.
        val request = Request.Builder().url("${TestWorld.server.baseUrl}/$path")
            .method(method, json?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${TestWorld.app.container.tokenStore.accessToken()}")
            .build()
        // A non-2xx response fails check with the status code as its message.
        return OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { it.code }; it.body!!.string() }
    }

    /** Open personal streams of [userId] on the server stand-in. */
    private fun streamsOf(userId: String): Int {
        // A user with no entry in the private userSubs map, or a non-collection entry, counts as
        // zero streams.
        val subs = PhotoBackend::class.java.getDeclaredField("userSubs").apply { isAccessible = true }
            .get(TestWorld.server.backend) as Map<*, *>
        return (subs[userId] as? Collection<*>)?.size ?: 0
    }

    private fun waitText(text: String, shown: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }
}
