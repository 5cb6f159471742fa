package com.torterex.android.data.network

import com.torterex.android.data.network.dto.HealthDto
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Performs the zero-auth `GET /api/health` reachability probe.
 */
class HealthChecker(private val client: OkHttpClient) {

    /**
     * Probes [baseUrl] (trimmed, trailing slashes stripped) at `/api/health`.
     * Throws [IOException] on a non-2xx status or any network/parse failure.
     */
    suspend fun check(baseUrl: String): HealthDto = withContext(Dispatchers.IO) {
        val url = baseUrl.trim().trimEnd('/') + "/api/health"
        val request = Request.Builder().url(url).get().build()
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            // Wrap transport failures into a single "unreachable" signal.
            throw IOException("health check failed: ${e.message}", e)
        }
        // use closes the response on every path, including the throws below.
        response.use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IOException("health returned HTTP ${resp.code}")
            }
            // Any decode failure becomes an IOException, so callers handle one exception type.
            runCatching { galoJson.decodeFromString(HealthDto.serializer(), body) }
                .getOrElse { throw IOException("malformed health response") }
        }
    }
}
