package com.torterex.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.torterex.android.data.network.PersonalEvent
import com.torterex.android.testing.TestWorld
import com.torterex.android.ui.MainActivity
import com.torterex.stubs.server.PhotoBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
            TestWorld.waitUntil { streamsOf(me) > 0 }

            val id = Json.parseToJsonElement(call("POST", "api/albums", """{"title":"Spring"}"""))
                .jsonObject["album"]!!.jsonObject["id"]!!.jsonPrimitive.content
            waitText("Spring")
            call("PATCH", "api/albums/$id", """{"title":"Summer"}""")
            waitText("Summer")
            waitText("Spring", shown = false)
            call("DELETE", "api/albums/$id")
            waitText("Summer", shown = false)

            // A dropped stream refreshes the list: an album the phone lost comes back.
            val kept = Json.parseToJsonElement(call("POST", "api/albums", """{"title":"Autumn"}"""))
                .jsonObject["album"]!!.jsonObject["id"]!!.jsonPrimitive.content
            waitText("Autumn")
            runBlocking { TestWorld.app.container.albumRepository.apply(PersonalEvent.AlbumDeleted(kept)) }
            waitText("Autumn", shown = false)
            TestWorld.server.backend.closeStreams()
            waitText("Autumn")
        }
    }

    /** Another client of the server: plain HTTP with this account's access token. */
    private fun call(method: String, path: String, json: String? = null): String {
        val request = Request.Builder().url("${TestWorld.server.baseUrl}/$path")
            .method(method, json?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${TestWorld.app.container.tokenStore.accessToken()}")
            .build()
        return OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { it.code }; it.body!!.string() }
    }

    /** Open personal streams of [userId] on the server stand-in. */
    private fun streamsOf(userId: String): Int {
        val subs = PhotoBackend::class.java.getDeclaredField("userSubs").apply { isAccessible = true }
            .get(TestWorld.server.backend) as Map<*, *>
        return (subs[userId] as? Collection<*>)?.size ?: 0
    }

    private fun waitText(text: String, shown: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }
}
