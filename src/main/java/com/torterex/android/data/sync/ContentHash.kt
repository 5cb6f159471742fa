/*
 * Computes SHA-256 of bytes or a stream as 64 lowercase hex characters.
 */
package com.torterex.android.data.sync

import java.io.InputStream
import java.security.MessageDigest

/**
 * SHA-256 от массива байт или потока, в виде hex в нижнем регистре.
 */
object ContentHash {
    private const val HEX = "0123456789abcdef"

    fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        // Reads 64 KiB chunks until read returns -1; the stream is left open for the caller to
        // close.
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray): String {
        val v = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking undoes sign extension: byte -93 becomes 163, emitted as 'a' then '3'.
            val i = b.toInt() and 0xff
            v.append(HEX[i ushr 4]).append(HEX[i and 0x0f])
        }
        return v.toString()
    }
}
