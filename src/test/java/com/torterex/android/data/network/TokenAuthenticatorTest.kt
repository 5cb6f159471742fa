/*
 * Drives the app's API client against the test server to check what happens on an expired token.
 * An expired access token is refreshed once, and both stored tokens are replaced. When the refresh
 * token has been rotated out, the refresh fails: the original 401 reaches the caller as
 * ApiException, and the stored tokens stay as saved.
 */
package com.torterex.android.data.network

import com.torterex.android.domain.model.ApiException
import com.torterex.android.testing.TestWorld
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenAuthenticatorTest {
    /**
     * The lifetime lives on the shared server object, which outlives each test, so it is put back
     * to its default afterwards.
     */
    @After fun restoreLifetime() { TestWorld.server.accessTokenLifetime = Duration.ofMinutes(15) }

    @Test fun expiredAccessTokenRefreshesOnceAndAFailedRefreshGivesBackThe401() {
        TestWorld.phone()
        TestWorld.connect()
        // The 300 ms lifetime applies only to the tokens issued by signUp. It is restored right
        // after, so the tokens issued by the refresh stay valid.
        TestWorld.server.accessTokenLifetime = Duration.ofMillis(300)
        val email = TestWorld.signUp()
        TestWorld.server.accessTokenLifetime = Duration.ofMinutes(15)
        val store = TestWorld.app.container.tokenStore
        val api = TestWorld.app.container.api
        val access = store.accessToken()!!
        val refresh = store.refreshToken()!!
        // Sleeping 400 ms, past the 300 ms lifetime, leaves the saved access token expired before
        // the first call.
        Thread.sleep(400)

        assertEquals(email, runBlocking { api.me() }.email)
        // The call succeeds only after a refresh, so both tokens must differ from the ones saved
        // before it.
        assertNotEquals(access, store.accessToken())
        assertNotEquals(refresh, store.refreshToken())

        // The server rotated the old refresh token out: refreshing with it fails and the 401 reaches the caller.
        store.save(access, refresh)
        val error = runCatching { runBlocking { api.me() } }.exceptionOrNull() as ApiException
        assertEquals(401, error.error.status)
        // The failed refresh does not overwrite the stored refresh token.
        assertEquals(refresh, store.refreshToken())
    }
}
