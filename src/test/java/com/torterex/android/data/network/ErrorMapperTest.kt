/*
 * Checks ErrorMapper.parse, which turns a status and response body into an ApiError, and
 * userMessage, which picks the text shown for it.
 */
package com.torterex.android.data.network

import com.torterex.android.domain.model.ApiError
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorMapperTest {
    @Test fun envelopeWinsAndAnythingElseFallsBackOnTheStatus() {
        assertEquals(ApiError("email_taken", "taken", 409), ErrorMapper.parse(409, """{"error":{"code":"email_taken","message":"taken"}}"""))
        // An empty envelope code falls back to the status's code but keeps the envelope's message
        // "m".
        assertEquals(ApiError("internal_error", "m", 400), ErrorMapper.parse(400, """{"error":{"code":"","message":"m"}}"""))
        // A non-JSON body, other JSON, null and blank bodies all fall back to a code and message
        // chosen by status.
        assertEquals(ApiError("file_too_large", "payload too large", 413), ErrorMapper.parse(413, "<html>too big</html>"))
        assertEquals(ApiError("not_found", "not found", 404), ErrorMapper.parse(404, """{"detail":"x"}"""))
        assertEquals(ApiError("unauthorized", "unauthorized", 401), ErrorMapper.parse(401, null))
        assertEquals(ApiError("internal_error", "internal server error", 400), ErrorMapper.parse(400, " "))
    }

    @Test fun knownCodesGetTheirTextAndOthersShowTheServerMessage() {
        assertEquals("Неверный идентификатор или пароль", ErrorMapper.userMessage(ErrorMapper.parse(401, """{"error":{"code":"invalid_credentials","message":"bad"}}""")))
        assertEquals("Не найдено", ErrorMapper.userMessage(ErrorMapper.parse(404, "")))
        // A code with no text of its own shows the server's message.
        assertEquals("quota exceeded", ErrorMapper.userMessage(ApiError("quota", "quota exceeded", 507)))
    }
}
