/*
 * Stand-in for the self-hosted photo server the app talks to, which can't be had here: a small HTTP
 * server on the loopback interface (the JDK's com.sun.net.httpserver) that keeps its state in memory
 * and serves the calls GaloApi, HealthChecker, the token refresh, the album and personal SSE clients
 * and the image loader make, in the wire format of the app's DTOs. Object URLs ("/objects/<key>")
 * are served without a token; the key is random and unguessable.
 *
 * In a test: `val server = StubServer.start()` (free port), point the app at `server.baseUrl`,
 * `server.stop()` afterwards. Alone: `mvn -q -pl stubs compile exec:java -Dexec.args=8080`.
 */
package com.torterex.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class StubServer private constructor(
    private val http: HttpServer,
    private val pool: ExecutorService,
    /** The server's state and the work behind every call. */
    val backend: PhotoBackend,
) {
    val port: Int get() = http.address.port

    /** "http://127.0.0.1:<port>", what the Setup screen takes. */
    val baseUrl: String get() = "http://${http.address.address.hostAddress}:$port"

    /** Lifetime of access tokens issued from now on (15 minutes unless set); shorten it to see a refresh. */
    var accessTokenLifetime: Duration
        get() = backend.accessTokenLifetime
        set(value) { backend.accessTokenLifetime = value }

    /** Makes the account with [identifier] (email or phone) a member of [albumId] with [role]. */
    fun addMember(albumId: String, identifier: String, role: String) = backend.addMember(albumId, identifier, role)

    /** Ends the live streams and closes the socket. */
    fun stop() {
        backend.closeStreams()
        http.stop(0)
        pool.shutdownNow()
    }

    companion object {
        private const val MAX_BODY = 256 shl 20

        /** Starts on 127.0.0.1:[port]; 0 takes a free port (see [port]). */
        fun start(port: Int = 0): StubServer {
            val backend = PhotoBackend()
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
            http.executor = pool
            http.createContext("/") { ex -> handle(backend, ex) }
            http.start()
            return StubServer(http, pool, backend)
        }

        /** Runs alone; the port comes from the first argument, else -Dstub.port, else 8080. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("stub.port")?.toIntOrNull() ?: 8080
            val server = start(port)
            System.getProperty("stub.accessTokenSeconds")?.toLongOrNull()?.let { server.accessTokenLifetime = Duration.ofSeconds(it) }
            println("Photo server stand-in listening at ${server.baseUrl}")
            Thread.currentThread().join()
        }

        private fun handle(backend: PhotoBackend, ex: HttpExchange) {
            try {
                val method = ex.requestMethod.uppercase()
                val path = ex.requestURI.path.trim('/').split('/')
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
                }
                when {
                    method == "GET" && path.size == 2 && path[0] == "objects" -> serveObject(ex, backend, path[1], "download" in query)
                    method == "GET" && path == listOf("api", "sse", "me") ->
                        stream(ex, backend, backend.subscribePersonal(ex.requestHeaders))
                    method == "GET" && path.size == 4 && path.subList(0, 3) == listOf("api", "sse", "albums") ->
                        stream(ex, backend, backend.subscribeAlbum(ex.requestHeaders, path[3]))
                    else -> {
                        val body = ex.requestBody.readNBytes(MAX_BODY + 1)
                        if (body.size > MAX_BODY) fail(413, "file_too_large", "request body too large")
                        val reply = backend.dispatch(method, path, Call(query, ex.requestHeaders, body))
                        sendJson(ex, reply.status, reply.body)
                    }
                }
            } catch (e: ApiFail) {
                runCatching { sendJson(ex, e.status, errorJson(e.code, e.message.orEmpty())) }
            } catch (e: Exception) {
                runCatching { sendJson(ex, 500, errorJson("internal_error", e.toString())) }
            } finally {
                ex.close()
            }
        }

        private fun errorJson(code: String, message: String) =
            buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }

        private fun sendJson(ex: HttpExchange, status: Int, body: JsonElement?) {
            if (body == null) return ex.sendResponseHeaders(status, -1)
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        private fun serveObject(ex: HttpExchange, backend: PhotoBackend, key: String, download: Boolean) {
            val obj = backend.objects[key] ?: fail(404, "object_not_found", "object not found")
            ex.responseHeaders.set("Content-Type", obj.contentType)
            if (download) ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"${obj.filename.replace("\"", "")}\"")
            ex.sendResponseHeaders(200, if (obj.bytes.isEmpty()) -1 else obj.bytes.size.toLong())
            ex.responseBody.write(obj.bytes)
        }

        /** Writes the subscriber's frames as text/event-stream, with a comment every 15 s to notice a gone client. */
        private fun stream(ex: HttpExchange, backend: PhotoBackend, sub: Subscriber) {
            try {
                ex.responseHeaders.set("Content-Type", "text/event-stream")
                ex.responseHeaders.set("Cache-Control", "no-cache")
                ex.sendResponseHeaders(200, 0)
                val out = ex.responseBody
                var frame = ": connected\n\n"
                while (frame != PhotoBackend.CLOSE) {
                    out.write(frame.toByteArray())
                    out.flush()
                    frame = sub.frames.poll(15, TimeUnit.SECONDS) ?: ": ping\n\n"
                }
            } catch (_: IOException) {
            } catch (_: InterruptedException) {
            } finally {
                backend.unsubscribe(sub)
            }
        }
    }
}
