package com.torterex.android.data.sync

import com.torterex.android.data.network.ApiClient
import com.torterex.android.data.network.GaloApi
import com.torterex.android.data.network.ObjectUrlResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * [OriginalFetcher] через сеть: берёт фото с бэка, резолвит его URL (download или
 * original) через [ObjectUrlResolver] и скачивает байты. Любая ошибка даёт `null`.
 */
class ApiOriginalFetcher(
    private val api: GaloApi,
    private val apiClient: ApiClient,
) : OriginalFetcher {

    /**
     * downloadUrl is preferred, and originalUrl is used only when it is null. Any failure to load
     * the photo or resolve its URL yields null.
     */
    override suspend fun fetch(photoId: String): ByteArray? = withContext(Dispatchers.IO) {
        val photo = runCatching { api.photo(photoId) }.getOrNull() ?: return@withContext null
        val url = apiClient.objectUrls.resolve(photo.downloadUrl ?: photo.originalUrl)
            ?: return@withContext null
        // Network errors and non-2xx responses both become null. use closes the response even when
        // reading the body throws.
        runCatching {
            apiClient.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes() else null
            }
        }.getOrNull()
    }
}
