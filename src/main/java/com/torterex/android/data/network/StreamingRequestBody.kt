package com.torterex.android.data.network

import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * An upload body streamed from [openStream] rather than held in memory. The stream is opened anew
 * on every write, so a retried request sends the file again from its start. [onProgress] gets the
 * bytes sent so far and [contentLength] (-1 when unknown) after each chunk.
 */
class StreamingRequestBody(
    private val contentLength: Long,
    private val contentType: MediaType?,
    private val openStream: () -> InputStream,
    private val onProgress: (sent: Long, total: Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = contentLength

    override fun writeTo(sink: BufferedSink) {
        openStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var sent = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sent += read
                onProgress(sent, contentLength)
            }
        }
    }
}
