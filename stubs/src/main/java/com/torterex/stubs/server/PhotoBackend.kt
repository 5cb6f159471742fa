/*
 * Part of the photo-server stand-in (see StubServer.kt): the server's state, kept in memory, and the
 * work of every call the app makes (accounts and tokens, albums, photos, tags, share links, live
 * events), answering in the app's wire format (snake_case JSON; errors as {"error":{"code","message"}}).
 */
package com.torterex.stubs.server

import com.sun.net.httpserver.Headers
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A failure sent as {"error":{"code","message"}} with [status]. */
class ApiFail(val status: Int, val code: String, message: String) : Exception(message)

fun fail(status: Int, code: String, message: String): Nothing = throw ApiFail(status, code, message)

/** A route's answer: [body] as JSON, or no body. */
class Reply(val status: Int, val body: JsonElement? = null)

/** One request as a route sees it; [p] holds the path segments the route's "*" matched. */
class Call(val query: Map<String, String>, val headers: Headers, val body: ByteArray) {
    var p: List<String> = emptyList()
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }
            .getOrElse { fail(400, "invalid_request", "malformed JSON body") }
    }

    fun str(key: String): String? = (json[key] as? JsonPrimitive)?.contentOrNull
}

/** A live-stream listener: frames queue here until the stream's thread writes them. */
class Subscriber internal constructor(private val group: MutableSet<Subscriber>) {
    val frames = LinkedBlockingQueue<String>()
    internal fun send(type: String, data: JsonElement) = frames.offer("event: $type\ndata: $data\n\n")
    internal fun leave() = group.remove(this)
}

/** Stored bytes behind an object URL. */
class StoredObject(val bytes: ByteArray, val contentType: String, val filename: String)

class PhotoBackend {
    /** Lifetime of access tokens issued from now on. */
    @Volatile var accessTokenLifetime: Duration = Duration.ofMinutes(15)

    internal val lock = Any()
    internal val objects = ConcurrentHashMap<String, StoredObject>()
    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()
    private val access = HashMap<String, Pair<String, Instant>>()
    private val refresh = HashMap<String, String>()
    private val albums = LinkedHashMap<String, Album>()
    private val photos = LinkedHashMap<String, Photo>()
    private val tags = LinkedHashMap<String, Tag>()
    private val links = LinkedHashMap<String, ShareLink>()
    private val albumSubs = HashMap<String, MutableSet<Subscriber>>()
    private val userSubs = HashMap<String, MutableSet<Subscriber>>()
    private var seq = 0L

    private class User(val id: String, var name: String, var email: String?, var phone: String?) {
        private val salt = UUID.randomUUID().toString()
        private var hash = ""
        var avatarKey: String? = null
        var photoInfo: JsonObject? = null
        fun setPassword(pw: String) { hash = sha256Hex((salt + pw).toByteArray()) }
        fun checks(pw: String) = hash == sha256Hex((salt + pw).toByteArray())
    }

    private class Album(val id: String, var title: String, val ownerId: String, val createdAt: Instant) {
        var description = ""
        var coverPhotoId: String? = null
        var updatedAt = createdAt
        var deleted = false
        val members = LinkedHashMap<String, String>() // user id -> role
    }

    private data class Photo(
        val id: String, var albumId: String, var filename: String, val info: MediaInfo, val size: Int,
        val objectKey: String, val checksum: String, val uploaderId: String, val createdAt: Instant,
        var updatedAt: Instant, val seq: Long, val tags: MutableList<Tag> = ArrayList(),
    ) {
        val sortKey get() = (info.takenAt ?: createdAt).toEpochMilli()
    }

    private class Tag(val id: String, val name: String)
    private class ShareLink(val id: String, val albumId: String, val token: String, val expiresAt: Instant)

    // ---- routing ----

    private class Route(val method: String, pattern: String, val run: (Call) -> Reply) {
        val parts = pattern.split('/')
        fun match(method: String, path: List<String>): List<String>? {
            if (method != this.method || path.size != parts.size) return null
            return parts.indices.mapNotNull { i -> if (parts[i] == "*") path[i] else if (parts[i] == path[i]) null else return null }
        }
    }

    private fun open(method: String, pattern: String, run: (Call) -> Reply) = Route(method, pattern, run)
    private fun authed(method: String, pattern: String, run: (Call, User) -> Reply) =
        Route(method, pattern) { run(it, userOf(it.headers)) }

    private val routes = listOf(
        open("GET", "api/health") { Reply(200, buildJsonObject { put("status", "ok"); put("db", "ok"); put("s3", "ok") }) },
        open("POST", "api/auth/register") { register(it) },
        open("POST", "api/auth/login") { login(it) },
        open("POST", "api/auth/refresh") { c ->
            val uid = refresh.remove(c.str("refresh_token").orEmpty())
            Reply(200, issue(users[uid] ?: fail(401, "unauthorized", "invalid refresh token")))
        },
        open("POST", "api/auth/logout") { c -> refresh.remove(c.str("refresh_token").orEmpty()); Reply(204) },
        authed("GET", "api/auth/me") { _, u -> Reply(200, userEnvelope(u, withPreferences = true)) },
        authed("PATCH", "api/auth/me") { c, u -> u.name = validName(c.str("name")); Reply(200, userEnvelope(u)) },
        authed("DELETE", "api/auth/me") { c, u -> deleteAccount(c, u) },
        authed("PATCH", "api/auth/me/preferences") { c, u ->
            u.photoInfo = c.json["photo_info"] as? JsonObject
            Reply(200, buildJsonObject { put("preferences", preferencesJson(u)) })
        },
        authed("POST", "api/auth/me/password") { c, u ->
            if (!u.checks(c.str("current_password").orEmpty())) fail(403, "current_password_incorrect", "current password is incorrect")
            u.setPassword(validPassword(c.str("new_password")))
            Reply(204)
        },
        authed("POST", "api/auth/me/identifiers") { c, u -> addIdentifier(c, u) },
        authed("POST", "api/auth/me/avatar") { c, u ->
            val part = parseMultipart(c.headers.getFirst("Content-Type"), c.body).firstOrNull { it.name == "file" && it.bytes.isNotEmpty() }
                ?: fail(400, "no_files", "no file in the request")
            val info = inspect(part.bytes, part.filename ?: "avatar.jpg", part.contentType)
            u.avatarKey?.let(objects::remove)
            u.avatarKey = store(part.bytes, info.mime, part.filename ?: "avatar.jpg")
            Reply(200, userEnvelope(u))
        },
        authed("DELETE", "api/auth/me/avatar") { _, u ->
            u.avatarKey?.let(objects::remove)
            u.avatarKey = null
            Reply(200, userEnvelope(u))
        },
        authed("GET", "api/albums") { _, u ->
            val mine = albums.values.filter { !it.deleted && u.id in it.members }.sortedByDescending { it.updatedAt }
            Reply(200, buildJsonObject { putJsonArray("albums") { mine.forEach { add(albumJson(it)) } } })
        },
        authed("POST", "api/albums") { c, u ->
            val title = c.str("title")?.trim().orEmpty().ifEmpty { fail(400, "invalid_request", "title is required") }
            val a = Album(newId(), title, u.id, now()).also { it.members[u.id] = "owner"; albums[it.id] = it }
            personalEvent(a, "album.created")
            Reply(201, albumEnvelope(a, "owner"))
        },
        authed("GET", "api/albums/*") { c, u -> val (a, role) = albumFor(c.p[0], u); Reply(200, albumEnvelope(a, role)) },
        authed("PATCH", "api/albums/*") { c, u -> updateAlbum(c, u) },
        authed("DELETE", "api/albums/*") { c, u ->
            val (a, role) = albumFor(c.p[0], u)
            if (role != "owner") fail(403, "forbidden", "only the owner can delete the album")
            deleteAlbum(a)
            Reply(204)
        },
        authed("GET", "api/albums/*/members") { c, u ->
            val (a, _) = albumFor(c.p[0], u)
            Reply(200, buildJsonObject {
                putJsonArray("members") {
                    a.members.forEach { (uid, role) ->
                        val m = users[uid] ?: return@forEach
                        add(buildJsonObject { put("user_id", uid); put("role", role); put("user", userJson(m)) })
                    }
                }
            })
        },
        authed("GET", "api/albums/*/share") { c, u ->
            val (a, _) = albumFor(c.p[0], u)
            val live = links.values.filter { it.albumId == a.id && it.expiresAt > Instant.now() }
            Reply(200, buildJsonObject { putJsonArray("share_links") { live.forEach { add(linkJson(it)) } } })
        },
        authed("POST", "api/albums/*/share") { c, u ->
            val (a, role) = albumFor(c.p[0], u)
            requireManager(role)
            val ttl = parseDuration(c.str("expires_in") ?: "168h")
            val link = ShareLink(newId(), a.id, token(), now().plus(ttl)).also { links[it.id] = it }
            Reply(201, buildJsonObject { put("share_link", linkJson(link)) })
        },
        authed("DELETE", "api/albums/*/share/*") { c, u ->
            val (a, role) = albumFor(c.p[0], u)
            requireManager(role)
            links[c.p[1]]?.takeIf { it.albumId == a.id } ?: fail(404, "not_found", "share link not found")
            links.remove(c.p[1])
            Reply(204)
        },
        authed("GET", "api/albums/*/photos") { c, u -> listPhotos(c, u) },
        authed("POST", "api/albums/*/photos") { c, u -> upload(c, u) },
        authed("GET", "api/photos/*") { c, u -> Reply(200, photoEnvelope(photoFor(c.p[0], u).first)) },
        authed("PATCH", "api/photos/*") { c, u ->
            val p = writablePhoto(c.p[0], u)
            p.filename = c.str("original_filename")?.trim().orEmpty().ifEmpty { fail(400, "invalid_request", "original_filename is required") }
            photoChanged(p)
        },
        authed("DELETE", "api/photos/*") { c, u -> deletePhoto(writablePhoto(c.p[0], u)); Reply(204) },
        authed("POST", "api/photos/*/tags") { c, u ->
            val p = writablePhoto(c.p[0], u)
            val name = c.str("name")?.trim().orEmpty().ifEmpty { fail(400, "invalid_request", "tag name is required") }
            val tag = tags.getOrPut(name.lowercase()) { Tag(newId(), name) }
            if (p.tags.none { it.id == tag.id }) p.tags += tag
            photoChanged(p)
        },
        authed("DELETE", "api/photos/*/tags/*") { c, u ->
            val p = writablePhoto(c.p[0], u)
            p.tags.removeAll { it.id == c.p[1] }
            photoChanged(p)
        },
        authed("GET", "api/tags") { c, _ ->
            val q = c.query["q"].orEmpty().trim()
            val found = tags.values.filter { it.name.contains(q, ignoreCase = true) }.sortedBy { it.name.lowercase() }
            Reply(200, buildJsonObject { putJsonArray("tags") { found.forEach { add(tagJson(it)) } } })
        },
        authed("POST", "api/photo-batch/move") { c, u -> batch(c, u, copy = false) },
        authed("POST", "api/photo-batch/copy") { c, u -> batch(c, u, copy = true) },
    )

    /** Runs the route for [method] and [path] (segments without the leading slash). */
    fun dispatch(method: String, path: List<String>, call: Call): Reply = synchronized(lock) {
        for (route in routes) {
            val params = route.match(method, path) ?: continue
            call.p = params
            return route.run(call)
        }
        fail(404, "not_found", "no such endpoint: $method /${path.joinToString("/")}")
    }

    // ---- accounts and tokens ----

    private fun register(c: Call): Reply {
        val email = c.str("email")?.trim()?.lowercase().orEmpty()
        val phone = c.str("phone")?.trim().orEmpty()
        if (email.isEmpty() && phone.isEmpty()) fail(400, "identifier_required", "email or phone is required")
        if (email.isNotEmpty()) checkEmail(email)
        if (phone.isNotEmpty()) checkPhone(phone)
        val password = validPassword(c.str("password"))
        val user = User(newId(), validName(c.str("name")), email.ifEmpty { null }, phone.ifEmpty { null })
        user.setPassword(password)
        users[user.id] = user
        return Reply(201, issue(user))
    }

    private fun login(c: Call): Reply {
        val id = c.str("identifier")?.trim().orEmpty()
        val user = users.values.firstOrNull { id.isNotEmpty() && (it.email == id.lowercase() || it.phone == id) }
        if (user == null || !user.checks(c.str("password").orEmpty())) fail(401, "invalid_credentials", "invalid identifier or password")
        return Reply(200, issue(user))
    }

    private fun addIdentifier(c: Call, u: User): Reply {
        val email = c.str("email")?.trim()?.lowercase().orEmpty()
        val phone = c.str("phone")?.trim().orEmpty()
        if (u.email != null && u.phone != null) fail(409, "identifiers_complete", "email and phone are both set")
        if (email.isEmpty() && phone.isEmpty()) fail(400, "identifier_required", "email or phone is required")
        if (email.isNotEmpty()) {
            if (u.email != null) fail(409, "email_already_set", "email is already set")
            checkEmail(email)
        }
        if (phone.isNotEmpty()) {
            if (u.phone != null) fail(409, "phone_already_set", "phone is already set")
            checkPhone(phone)
        }
        if (email.isNotEmpty()) u.email = email
        if (phone.isNotEmpty()) u.phone = phone
        return Reply(200, userEnvelope(u))
    }

    private fun deleteAccount(c: Call, u: User): Reply {
        if (!u.checks(c.str("password").orEmpty())) fail(403, "current_password_incorrect", "password is incorrect")
        albums.values.filter { !it.deleted && u.id in it.members }.forEach { a ->
            if (a.ownerId == u.id) deleteAlbum(a) else { a.members.remove(u.id); touch(a) }
        }
        access.values.removeIf { it.first == u.id }
        refresh.values.removeIf { it == u.id }
        u.avatarKey?.let(objects::remove)
        users.remove(u.id)
        userSubs.remove(u.id)?.forEach { it.frames.offer(CLOSE) }
        return Reply(204)
    }

    private fun checkEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "invalid_email", "invalid email")
        if (users.values.any { it.email == email }) fail(409, "email_taken", "email is already registered")
    }

    private fun checkPhone(phone: String) {
        if (!Regex("\\+[1-9]\\d{1,14}").matches(phone)) fail(400, "invalid_phone", "phone must be in E.164 format")
        if (users.values.any { it.phone == phone }) fail(409, "phone_taken", "phone is already registered")
    }

    private fun validPassword(pw: String?): String =
        pw?.takeIf { it.length >= 8 } ?: fail(400, "weak_password", "password must be at least 8 characters")

    private fun validName(name: String?): String =
        name?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "invalid_name", "name is required")

    private fun issue(u: User): JsonObject {
        val a = token()
        val r = token()
        access[a] = u.id to Instant.now().plus(accessTokenLifetime)
        refresh[r] = u.id
        return buildJsonObject {
            putJsonObject("tokens") { put("access_token", a); put("refresh_token", r); put("expires_in", accessTokenLifetime.seconds) }
        }
    }

    private fun userOf(headers: Headers): User {
        val h = headers.getFirst("Authorization").orEmpty()
        val t = if (h.startsWith("Bearer ", ignoreCase = true)) h.substring(7).trim() else ""
        val (uid, expires) = access[t] ?: fail(401, "unauthorized", "missing or unknown access token")
        if (!Instant.now().isBefore(expires)) {
            access.remove(t)
            fail(401, "unauthorized", "access token expired")
        }
        return users[uid] ?: fail(401, "unauthorized", "account no longer exists")
    }

    // ---- albums ----

    private fun albumFor(id: String, u: User): Pair<Album, String> {
        val a = albums[id]?.takeIf { !it.deleted }
        val role = a?.members?.get(u.id) ?: fail(404, "album_not_found", "album not found")
        return a to role
    }

    private fun requireManager(role: String) {
        if (role != "owner" && role != "admin") fail(403, "forbidden", "only the owner or an admin may do this")
    }

    private fun updateAlbum(c: Call, u: User): Reply {
        val (a, role) = albumFor(c.p[0], u)
        requireManager(role)
        c.str("title")?.let { a.title = it.trim().ifEmpty { fail(400, "invalid_request", "title is required") } }
        c.str("description")?.let { a.description = it }
        c.str("cover_photo_id")?.let { id ->
            photos[id]?.takeIf { it.albumId == a.id } ?: fail(404, "photo_not_found", "photo not found in this album")
            a.coverPhotoId = id
        }
        if ((c.json["clear_cover"] as? JsonPrimitive)?.booleanOrNull == true) a.coverPhotoId = null
        a.updatedAt = now()
        albumEvent(a, "album.updated", albumJson(a))
        personalEvent(a, "album.updated")
        return Reply(200, albumEnvelope(a, role))
    }

    private fun deleteAlbum(a: Album) {
        a.deleted = true
        a.updatedAt = now()
        val data = idJson(a.id)
        albumEvent(a, "album.deleted", data)
        personalEvent(a, "album.deleted", data)
    }

    /** Marks [a] changed by its photos: the album lists see new counts and cover. */
    private fun touch(a: Album) {
        a.updatedAt = now()
        personalEvent(a, "album.updated")
    }

    // ---- photos ----

    private fun photoFor(id: String, u: User): Pair<Photo, String> {
        val p = photos[id]
        val role = p?.let { albums[it.albumId] }?.takeIf { !it.deleted }?.members?.get(u.id)
            ?: fail(404, "photo_not_found", "photo not found")
        return p to role
    }

    private fun writablePhoto(id: String, u: User): Photo {
        val (p, role) = photoFor(id, u)
        if (role == "viewer") fail(403, "forbidden", "viewers cannot change photos")
        return p
    }

    private fun listPhotos(c: Call, u: User): Reply {
        val (a, _) = albumFor(c.p[0], u)
        val limit = (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
        val since = c.query["since"]?.let { runCatching { Instant.parse(it) }.getOrElse { fail(400, "invalid_request", "bad since") } }
        val after = c.query["cursor"]?.let { cur ->
            val (key, s) = cur.split(':').map { it.toLongOrNull() }.takeIf { it.size == 2 && null !in it }
                ?: fail(400, "invalid_request", "bad cursor")
            key!! to s!!
        }
        val rest = photos.values
            .filter { it.albumId == a.id && (since == null || it.updatedAt.isAfter(since)) }
            .filter { after == null || it.sortKey < after.first || (it.sortKey == after.first && it.seq < after.second) }
            .sortedWith(compareByDescending<Photo> { it.sortKey }.thenByDescending { it.seq })
        val page = rest.take(limit)
        val next = if (rest.size > limit) page.last().let { "${it.sortKey}:${it.seq}" } else null
        return Reply(200, buildJsonObject {
            putJsonArray("photos") { page.forEach { add(photoJson(it)) } }
            put("next_cursor", next)
        })
    }

    private fun upload(c: Call, u: User): Reply {
        val (a, role) = albumFor(c.p[0], u)
        if (role == "viewer") fail(403, "forbidden", "viewers cannot upload")
        val files = parseMultipart(c.headers.getFirst("Content-Type"), c.body).filter { it.name == "files" }
        if (files.isEmpty()) fail(400, "no_files", "no files in the request")
        val checked = files.map { f -> val name = f.filename?.trim().orEmpty().ifEmpty { "file" }; Triple(f, name, inspect(f.bytes, name, f.contentType)) }
        val created = checked.map { (f, name, info) ->
            val t = now()
            Photo(newId(), a.id, name, info, f.bytes.size, store(f.bytes, info.mime, name), sha256Hex(f.bytes), u.id, t, t, ++seq)
                .also { photos[it.id] = it; albumEvent(a, "photo.created", photoJson(it)) }
        }
        touch(a)
        return Reply(201, buildJsonObject { putJsonArray("photos") { created.forEach { add(photoJson(it)) } } })
    }

    private fun photoChanged(p: Photo): Reply {
        p.updatedAt = now()
        albums[p.albumId]?.let { albumEvent(it, "photo.updated", photoJson(p)) }
        return Reply(200, photoEnvelope(p))
    }

    private fun deletePhoto(p: Photo) {
        photos.remove(p.id)
        if (photos.values.none { it.objectKey == p.objectKey }) objects.remove(p.objectKey)
        val a = albums.getValue(p.albumId)
        if (a.coverPhotoId == p.id) a.coverPhotoId = null
        albumEvent(a, "photo.deleted", idJson(p.id))
        touch(a)
    }

    private fun batch(c: Call, u: User, copy: Boolean): Reply {
        val ids = (c.json["photo_ids"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }
            ?.takeIf { it.isNotEmpty() } ?: fail(400, "invalid_request", "photo_ids are required")
        val (target, role) = albumFor(c.str("album_id").orEmpty(), u)
        if (role == "viewer") fail(403, "forbidden", "viewers cannot add photos")
        val sources = ids.map { if (copy) photoFor(it, u).first else writablePhoto(it, u) }
        val result = sources.map { p ->
            if (copy) {
                val t = now()
                p.copy(id = newId(), albumId = target.id, createdAt = t, updatedAt = t, seq = ++seq, tags = p.tags.toMutableList())
                    .also { photos[it.id] = it; albumEvent(target, "photo.created", photoJson(it)) }
            } else {
                if (p.albumId != target.id) {
                    val from = albums.getValue(p.albumId)
                    if (from.coverPhotoId == p.id) from.coverPhotoId = null
                    p.albumId = target.id
                    p.updatedAt = now()
                    albumEvent(from, "photo.deleted", idJson(p.id))
                    touch(from)
                    albumEvent(target, "photo.created", photoJson(p))
                }
                p
            }
        }
        touch(target)
        return Reply(200, buildJsonObject { putJsonArray("photos") { result.forEach { add(photoJson(it)) } } })
    }

    // ---- live events ----

    /** Opens the album stream of [albumId] for the caller, or fails as the album GET would. */
    fun subscribeAlbum(headers: Headers, albumId: String): Subscriber = synchronized(lock) {
        albumFor(albumId, userOf(headers))
        join(albumSubs.getOrPut(albumId) { LinkedHashSet() })
    }

    /** Opens the caller's personal stream (their albums' created/updated/deleted). */
    fun subscribePersonal(headers: Headers): Subscriber = synchronized(lock) {
        join(userSubs.getOrPut(userOf(headers).id) { LinkedHashSet() })
    }

    fun unsubscribe(s: Subscriber) = synchronized(lock) { s.leave() }

    /** Ends every open stream (used when the server stops). */
    fun closeStreams() = synchronized(lock) {
        (albumSubs.values + userSubs.values).flatten().forEach { it.frames.offer(CLOSE) }
    }

    private fun join(group: MutableSet<Subscriber>) = Subscriber(group).also { group += it }

    private fun albumEvent(a: Album, type: String, data: JsonElement) {
        albumSubs[a.id]?.forEach { it.send(type, data) }
    }

    private fun personalEvent(a: Album, type: String, data: JsonElement = albumJson(a)) {
        a.members.keys.forEach { uid -> userSubs[uid]?.forEach { it.send(type, data) } }
    }

    // ---- test set-up ----

    /** Makes the account with [identifier] (email or phone) a member of [albumId] with [role]. */
    fun addMember(albumId: String, identifier: String, role: String) = synchronized(lock) {
        val u = users.values.first { it.email == identifier.lowercase() || it.phone == identifier }
        val a = albums.getValue(albumId)
        a.members[u.id] = role
        touch(a)
    }

    // ---- wire format ----

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("name", u.name); put("email", u.email); put("phone", u.phone)
        put("avatar_url", u.avatarKey?.let(::objectUrl))
    }

    private fun preferencesJson(u: User) = buildJsonObject { put("photo_info", u.photoInfo ?: JsonNull) }

    private fun userEnvelope(u: User, withPreferences: Boolean = false) = buildJsonObject {
        put("user", userJson(u))
        if (withPreferences) put("preferences", preferencesJson(u))
    }

    private fun albumJson(a: Album) = buildJsonObject {
        val inAlbum = photos.values.filter { it.albumId == a.id }
        val cover = a.coverPhotoId?.let(photos::get)
            ?: inAlbum.filter { it.info.kind == "image" }.maxWithOrNull(compareBy<Photo> { it.sortKey }.thenBy { it.seq })
        put("id", a.id); put("title", a.title); put("description", a.description); put("owner_id", a.ownerId)
        put("cover_photo_id", a.coverPhotoId)
        put("cover_thumb_url", cover?.let { objectUrl(it.objectKey) })
        put("cover_medium_url", cover?.let { objectUrl(it.objectKey) })
        put("photos_count", inAlbum.size); put("members_count", a.members.size)
        put("created_at", a.createdAt.toString()); put("updated_at", a.updatedAt.toString())
    }

    private fun albumEnvelope(a: Album, role: String) = buildJsonObject { put("album", albumJson(a)); put("role", role) }

    /** Thumbnails, previews and playback are the stored original itself: the stand-in does not transcode. */
    private fun photoJson(p: Photo) = buildJsonObject {
        val url = objectUrl(p.objectKey)
        val image = p.info.kind == "image"
        put("id", p.id); put("album_id", p.albumId); put("original_filename", p.filename); put("kind", p.info.kind)
        put("mime_type", p.info.mime); put("width", p.info.width); put("height", p.info.height)
        put("duration_ms", p.info.durationMs); put("size", p.size); put("taken_at", p.info.takenAt?.toString())
        put("caption", ""); put("latitude", p.info.latitude); put("longitude", p.info.longitude)
        putJsonArray("tags") { p.tags.forEach { add(tagJson(it)) } }
        put("thumb_url", if (image) url else null); put("medium_url", if (image) url else null)
        put("preview_url", if (image) url else null); put("playback_url", if (image) null else url)
        put("original_url", url); put("download_url", "$url?download=1")
        put("created_at", p.createdAt.toString())
        put("exif", p.info.exif)
        users[p.uploaderId]?.let { put("uploader", userJson(it)) }
        put("original_checksum", p.checksum)
    }

    private fun photoEnvelope(p: Photo) = buildJsonObject { put("photo", photoJson(p)) }
    private fun tagJson(t: Tag) = buildJsonObject { put("id", t.id); put("name", t.name) }
    private fun idJson(id: String) = buildJsonObject { put("id", id) }
    private fun linkJson(l: ShareLink) = buildJsonObject { put("id", l.id); put("token", l.token); put("expires_at", l.expiresAt.toString()) }

    // ---- small helpers ----

    private fun store(bytes: ByteArray, contentType: String, filename: String): String =
        token().also { objects[it] = StoredObject(bytes, contentType, filename) }

    private fun objectUrl(key: String) = "/objects/$key"
    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun newId() = UUID.randomUUID().toString()
    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    /** Go-style durations as the app sends them: "168h", "30m", "1h30m", "45s". */
    private fun parseDuration(s: String): Duration {
        // Go's time.ParseDuration also takes fractions such as "1.5h", a leading sign, a bare "0"
        // and the units ms, us and ns. Here only whole counts of h, m and s are read. The joined
        // matches must then spell the whole string, so "90ms" (only "90m" matches) and "1.5h"
        // (only "5h" matches) both fail with 400.
        val pieces = Regex("(\\d+)([hms])").findAll(s).toList()
        if (pieces.isEmpty() || pieces.joinToString("") { it.value } != s) fail(400, "invalid_request", "bad expires_in: $s")
        return pieces.fold(Duration.ZERO) { d, m ->
            val n = m.groupValues[1].toLong()
            d.plus(when (m.groupValues[2]) { "h" -> Duration.ofHours(n); "m" -> Duration.ofMinutes(n); else -> Duration.ofSeconds(n) })
        }
    }

    companion object {
        /** Queued to a subscriber to end its stream. */
        const val CLOSE = ""
    }
}
