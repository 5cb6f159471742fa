/*
 * Wraps the server's REST endpoints in suspend functions that return DTOs or nothing. Each public
 * call builds an OkHttp request, either through the get/postJson/patchJson/deleteJson helpers or
 * directly, and passes it to execute. execute runs the call on the IO dispatcher and turns
 * transport failures and non-2xx statuses into ApiException. decode then turns a missing or
 * unparsable body into ApiException as well. Request bodies are encoded with the injected Json
 * instance as UTF-8 JSON, except uploads, which are multipart forms. The SSE builders only return
 * requests, so the caller executes and reads those streams.
 */
package com.torterex.android.data.network

import com.torterex.android.data.network.dto.AddIdentifierRequest
import com.torterex.android.data.network.dto.AddTagRequest
import com.torterex.android.data.network.dto.AlbumDto
import com.torterex.android.data.network.dto.AlbumEnvelopeDto
import com.torterex.android.data.network.dto.AlbumListDto
import com.torterex.android.data.network.dto.AuthTokensDto
import com.torterex.android.data.network.dto.BatchRequest
import com.torterex.android.data.network.dto.ChangePasswordRequest
import com.torterex.android.data.network.dto.CreateAlbumRequest
import com.torterex.android.data.network.dto.DeleteAccountRequest
import com.torterex.android.data.network.dto.HealthDto
import com.torterex.android.data.network.dto.LoginRequest
import com.torterex.android.data.network.dto.LogoutRequest
import com.torterex.android.data.network.dto.MemberDto
import com.torterex.android.data.network.dto.MemberListDto
import com.torterex.android.data.network.dto.PhotoDto
import com.torterex.android.data.network.dto.PhotoEnvelopeDto
import com.torterex.android.data.network.dto.PhotoListDto
import com.torterex.android.data.network.dto.PreferencesDto
import com.torterex.android.data.network.dto.PreferencesEnvelopeDto
import com.torterex.android.data.network.dto.RegisterRequest
import com.torterex.android.data.network.dto.RenamePhotoRequest
import com.torterex.android.data.network.dto.ShareLinkDto
import com.torterex.android.data.network.dto.ShareLinkEnvelopeDto
import com.torterex.android.data.network.dto.ShareLinkListDto
import com.torterex.android.data.network.dto.ShareLinkRequest
import com.torterex.android.data.network.dto.TagDto
import com.torterex.android.data.network.dto.TagListDto
import com.torterex.android.data.network.dto.TokenEnvelopeDto
import com.torterex.android.data.network.dto.UpdateAlbumRequest
import com.torterex.android.data.network.dto.UpdateProfileRequest
import com.torterex.android.data.network.dto.UploadResponseDto
import com.torterex.android.data.network.dto.UserDto
import com.torterex.android.data.network.dto.UserEnvelopeDto
import com.torterex.android.domain.model.ApiError
import com.torterex.android.domain.model.ApiException

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Calls go through api.client and resolve paths with api.endpoint unless another client is passed;
 * json is used for both encoding requests and decoding responses.
 */
class GaloApi(
    private val api: ApiClient,
    private val json: Json = galoJson,
    private val client: OkHttpClient = api.client,
) : ProfileApi {

    /**
     * Shared content type for every JSON body built by postJson, patchJson and deleteJson.
     */
    private val jsonMedia: MediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun health(): HealthDto = decode(get("api/health"))

    suspend fun register(email: String?, phone: String?, password: String, name: String?): AuthTokensDto {
        // A null email, phone or name becomes an empty string, so RegisterRequest never receives
        // null for those fields.
        val body = json.encodeToString(RegisterRequest.serializer(), RegisterRequest(email.orEmpty(), phone.orEmpty(), password, name.orEmpty()))
        // Register and login both answer with a TokenEnvelopeDto and return only its tokens.
        return decode<TokenEnvelopeDto>(postJson("api/auth/register", body)).tokens
    }

    suspend fun login(identifier: String, password: String): AuthTokensDto {
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(identifier, password))
        return decode<TokenEnvelopeDto>(postJson("api/auth/login", body)).tokens
    }

    /**
     * Same endpoint as meEnvelope, but only the user part of the envelope is returned.
     */
    override suspend fun me(): UserDto = decode<UserEnvelopeDto>(get("api/auth/me")).user

    /** Full `/me` payload. */
    suspend fun meEnvelope(): UserEnvelopeDto = decode(get("api/auth/me"))

    /** Persists the preferences and returns the stored result. */
    suspend fun savePreferences(preferences: PreferencesDto): PreferencesDto {
        val body = json.encodeToString(PreferencesDto.serializer(), preferences)
        // The server's stored preferences come back inside an envelope and replace what was sent.
        return decode<PreferencesEnvelopeDto>(patchJson("api/auth/me/preferences", body)).preferences
    }

    override suspend fun updateProfile(name: String): UserDto {
        val body = json.encodeToString(UpdateProfileRequest.serializer(), UpdateProfileRequest(name))
        return decode<UserEnvelopeDto>(patchJson("api/auth/me", body)).user
    }

    override suspend fun changePassword(currentPassword: String, newPassword: String) {
        val body = json.encodeToString(
            ChangePasswordRequest.serializer(),
            ChangePasswordRequest(currentPassword, newPassword),
        )
        // The response body is ignored; returning normally means execute saw a successful status,
        // since any other status throws.
        postJson("api/auth/me/password", body)
    }

    override suspend fun addIdentifier(email: String?, phone: String?): UserDto {
        val body = json.encodeToString(
            AddIdentifierRequest.serializer(),
            AddIdentifierRequest(email.orEmpty(), phone.orEmpty()),
        )
        // As in register, a null email or phone is sent as an empty string.
        return decode<UserEnvelopeDto>(postJson("api/auth/me/identifiers", body)).user
    }

    override suspend fun deleteAccount(password: String) {
        val body = json.encodeToString(DeleteAccountRequest.serializer(), DeleteAccountRequest(password))
        // DELETE carries a JSON body here so the password can be sent with the request.
        deleteJson("api/auth/me", body)
    }

    override suspend fun uploadAvatar(body: RequestBody): UserDto {
        // The part is named "file" and always uses the filename avatar.jpg, whatever the body
        // holds.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.jpg", body)
            .build()
        val request = Request.Builder().url(api.endpoint("api/auth/me/avatar")).post(multipart).build()
        return decode<UserEnvelopeDto>(execute(request)).user
    }

    override suspend fun deleteAvatar(): UserDto {
        val request = Request.Builder().url(api.endpoint("api/auth/me/avatar")).delete().build()
        return decode<UserEnvelopeDto>(execute(request)).user
    }

    suspend fun logout(refreshToken: String) {
        val body = json.encodeToString(LogoutRequest.serializer(), LogoutRequest(refreshToken))
        postJson("api/auth/logout", body)
    }

    /**
     * Unwraps the list envelope; an empty album list decodes to an empty list, not an error.
     */
    suspend fun albums(): List<AlbumDto> = decode<AlbumListDto>(get("api/albums")).albums

    suspend fun album(albumId: String): AlbumDto =
        decode<AlbumEnvelopeDto>(get("api/albums/$albumId")).album

    /** Full album envelope. */
    suspend fun albumEnvelope(albumId: String): AlbumEnvelopeDto = decode(get("api/albums/$albumId"))

    suspend fun createAlbum(title: String): AlbumDto {
        val body = json.encodeToString(CreateAlbumRequest.serializer(), CreateAlbumRequest(title))
        return decode<AlbumEnvelopeDto>(postJson("api/albums", body)).album
    }

    /** One photo by id. */
    suspend fun photo(photoId: String): PhotoDto = decode<PhotoEnvelopeDto>(get("api/photos/$photoId")).photo

    suspend fun photos(
        albumId: String,
        cursor: String? = null,
        since: String? = null,
        limit: Int = 50,
    ): PhotoListDto {
        // limit is always appended, so the query string is never empty. For example, cursor "a b"
        // with since null and limit 50 gives "cursor=a+b&limit=50".
        val params = buildList {
            if (cursor != null) add("cursor=${urlEncode(cursor)}")
            if (since != null) add("since=${urlEncode(since)}")
            add("limit=$limit")
        }
        return decode(get("api/albums/$albumId/photos?${params.joinToString("&")}"))
    }

    /**
     * Unlike the avatar upload, the part is named "files" and the response is a list of photos.
     */
    suspend fun upload(albumId: String, filename: String, body: RequestBody): PhotoDto {
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("files", filename, body)
            .build()
        val request = Request.Builder().url(api.endpoint("api/albums/$albumId/photos")).post(multipart).build()
        val response = decode<UploadResponseDto>(execute(request))
        // Only the first returned photo is kept. An empty list throws, with status 201 fixed in
        // the error rather than taken from the response.
        return response.photos.firstOrNull()
            ?: throw ApiException(ApiError("empty_response", "server returned no photo", 201))
    }

    suspend fun renamePhoto(photoId: String, filename: String): PhotoDto {
        val body = json.encodeToString(RenamePhotoRequest.serializer(), RenamePhotoRequest(filename))
        return decode<PhotoEnvelopeDto>(patchJson("api/photos/$photoId", body)).photo
    }

    suspend fun deletePhoto(photoId: String) {
        // Nothing is decoded, so an empty success body is accepted here.
        execute(Request.Builder().url(api.endpoint("api/photos/$photoId")).delete().build())
    }

    /** Batch move of photos into [albumId]. */
    suspend fun movePhotos(photoIds: List<String>, albumId: String) {
        // Move and copy send the same BatchRequest and differ only in path.
        val body = json.encodeToString(BatchRequest.serializer(), BatchRequest(photoIds, albumId))
        postJson("api/photo-batch/move", body)
    }

    /** Batch copy of photos into [albumId]. */
    suspend fun copyPhotos(photoIds: List<String>, albumId: String) {
        val body = json.encodeToString(BatchRequest.serializer(), BatchRequest(photoIds, albumId))
        postJson("api/photo-batch/copy", body)
    }

    suspend fun updateAlbum(
        albumId: String,
        title: String? = null,
        description: String? = null,
        coverPhotoId: String? = null,
        clearCover: Boolean = false,
    ): AlbumDto {
        val body = json.encodeToString(
            UpdateAlbumRequest.serializer(),
            UpdateAlbumRequest(
                title = title,
                description = description,
                coverPhotoId = coverPhotoId,
                clearCover = if (clearCover) true else null,
            ),
        )
        return decode<AlbumEnvelopeDto>(patchJson("api/albums/$albumId", body)).album
    }

    suspend fun deleteAlbum(albumId: String) {
        // Like deletePhoto, only the status matters.
        execute(Request.Builder().url(api.endpoint("api/albums/$albumId")).delete().build())
    }

    suspend fun members(albumId: String): List<MemberDto> =
        decode<MemberListDto>(get("api/albums/$albumId/members")).members

    suspend fun shareLinks(albumId: String): List<ShareLinkDto> =
        decode<ShareLinkListDto>(get("api/albums/$albumId/share")).shareLinks

    /** Creates a share link (default expiry 7 days). */
    suspend fun createShareLink(albumId: String, expiresIn: String = "168h"): ShareLinkDto {
        // expiresIn is passed through as a duration string; the default "168h" is 7 × 24 hours.
        val body = json.encodeToString(ShareLinkRequest.serializer(), ShareLinkRequest(expiresIn))
        return decode<ShareLinkEnvelopeDto>(postJson("api/albums/$albumId/share", body)).shareLink
    }

    /** Revokes one share link. */
    suspend fun revokeShareLink(albumId: String, linkId: String) {
        // The link is addressed by both album and link id in the path.
        execute(Request.Builder().url(api.endpoint("api/albums/$albumId/share/$linkId")).delete().build())
    }

    /** Adds a tag by name. */
    suspend fun addTag(photoId: String, name: String): PhotoDto {
        val body = json.encodeToString(AddTagRequest.serializer(), AddTagRequest(name))
        return decode<PhotoEnvelopeDto>(postJson("api/photos/$photoId/tags", body)).photo
    }

    /** Removes a tag from a photo by tag id. */
    suspend fun removeTag(photoId: String, tagId: String): PhotoDto =
        decode<PhotoEnvelopeDto>(
            execute(Request.Builder().url(api.endpoint("api/photos/$photoId/tags/$tagId")).delete().build()),
        ).photo

    /** The tag catalog, optionally filtered by `q`. */
    suspend fun tags(query: String = ""): List<TagDto> {
        // A blank or whitespace-only query drops the parameter entirely. For example, "cat" gives
        // "api/tags?q=cat".
        val params = if (query.isBlank()) "" else "?q=${urlEncode(query)}"
        return decode<TagListDto>(get("api/tags$params")).tags
    }

    /**
     * Full `original_checksum -> remote photo id` map across every page of the
     * album's photos.
     */
    suspend fun albumChecksums(albumId: String): Map<String, String> {
        // Maps checksum to photo id; if two photos share a checksum, the one seen later overwrites
        // the earlier id.
        val result = HashMap<String, String>()
        var cursor: String? = null
        do {
            // Pages of 100 are fetched one after another, each using the cursor returned by the
            // previous page.
            val page = photos(albumId, cursor = cursor, limit = 100)
            for (p in page.photos) {
                val cs = p.originalChecksum
                // Photos with a null or blank checksum are left out of the map.
                if (!cs.isNullOrBlank()) result[cs] = p.id
            }
            // A blank nextCursor is treated like null and ends the loop after the current page.
            cursor = page.nextCursor?.takeIf { it.isNotBlank() }
        } while (cursor != null)
        return result
    }

    // ---- SSE (long-lived streaming reads, not decoded eagerly) ----

    fun sseRequest(albumId: String): Request =
        Request.Builder()
            .url(api.endpoint("api/sse/albums/$albumId"))
            .header("Accept", "text/event-stream")
            .build()

    /** Account-wide SSE. */
    fun sseMeRequest(): Request =
        Request.Builder()
            .url(api.endpoint("api/sse/me"))
            .header("Accept", "text/event-stream")
            .build()

    // ---- Internals ----

    private suspend fun get(path: String): HttpResult =
        execute(Request.Builder().url(api.endpoint(path)).get().build())

    /**
     * The body is an already-encoded JSON string; patchJson and deleteJson follow the same pattern
     * with other methods.
     */
    private suspend fun postJson(path: String, body: String): HttpResult =
        execute(Request.Builder().url(api.endpoint(path)).post(body.toRequestBody(jsonMedia)).build())

    private suspend fun patchJson(path: String, body: String): HttpResult =
        execute(Request.Builder().url(api.endpoint(path)).patch(body.toRequestBody(jsonMedia)).build())

    private suspend fun deleteJson(path: String, body: String): HttpResult =
        execute(Request.Builder().url(api.endpoint(path)).delete(body.toRequestBody(jsonMedia)).build())

    /**
     * The blocking OkHttp execute runs on the IO dispatcher so suspend callers are not blocked on
     * their own thread.
     */
    private suspend fun execute(request: Request): HttpResult = withContext(Dispatchers.IO) {
        val response = try {
            client.newCall(request).execute()
        } catch (t: IOException) {
            // Only IOException is converted; it becomes "network_error" with status 0, since no
            // response was received.
            throw ApiException(ApiError("network_error", t.message ?: "network error", 0))
        }
        // Status and text are read inside use, so the response is closed before mapping. A failure
        // while reading the body leaves text null instead of throwing.
        val (code, text) = response.use { response.code to runCatching { response.body?.string() }.getOrNull() }
        // Non-2xx statuses are mapped by ErrorMapper.parse from the code and whatever body text
        // was read.
        if (!response.isSuccessful) throw ApiException(ErrorMapper.parse(code, text))
        HttpResult(code, text)
    }

    /**
     * reified lets serializer<T>() look up the serializer for the caller's type argument from the
     * module.
     */
    private inline fun <reified T> decode(result: HttpResult): T {
        val body = result.body
            ?: throw ApiException(ApiError("empty_response", "empty response body", result.status))
        return runCatching { json.decodeFromString(json.serializersModule.serializer<T>(), body) }.getOrElse {
            // Any decoding failure is rethrown as "invalid_response", keeping the parser's message
            // and the HTTP status.
            throw ApiException(ApiError("invalid_response", "malformed response: ${it.message}", result.status))
        }
    }

    /**
     * Form encoding, so a space becomes "+" rather than "%20".
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Carries the status alongside the body so decode can report it in errors.
     */
    private data class HttpResult(val status: Int, val body: String?)
}
