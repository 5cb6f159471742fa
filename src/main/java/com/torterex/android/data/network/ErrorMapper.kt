/*
 * Turns an HTTP error status and an optional response body into an ApiError, and maps that error's
 * code to Russian text for the user. parse decodes the body with the shared galoJson settings.
 * When the body carries an error object, its code and message win, with blank values replaced.
 * Otherwise both come from the status tables below. userMessage reads only the code, so errors
 * from either path localize the same way.
 */
package com.torterex.android.data.network

import com.torterex.android.data.network.dto.ErrorEnvelopeDto
import com.torterex.android.domain.model.ApiError

/**
 * Parses the API's `{ "error": { "code", "message" } }` body into [ApiError], plus a status
 * fallback for bodies that don't follow the envelope.
 */
object ErrorMapper {

    /**
     * Never throws. A null, blank or non-envelope body falls back to status-based code and
     * message, and status is always the given status.
     */
    fun parse(status: Int, body: String?): ApiError {
        // Blank bodies skip decoding, and runCatching turns any decode failure into null, so
        // malformed JSON reaches the status fallback instead of throwing.
        val envelope = body?.takeIf { it.isNotBlank() }?.let {
            runCatching { galoJson.decodeFromString(ErrorEnvelopeDto.serializer(), it) }.getOrNull()
        }
        // An envelope that decodes but has no error object also takes the status fallback.
        val inner = envelope?.error
        if (inner != null) {
            return ApiError(
                code = inner.code.ifBlank { "internal_error" },
                message = inner.message.ifBlank { "internal server error" },
                status = status,
            )
        }
        return ApiError(
            code = fallbackCode(status),
            message = fallbackMessage(status),
            status = status,
        )
    }

    /**
     * Every code the fallback can produce is listed here, so status-only errors always get
     * localized text. Any unlisted code returns the server's message unchanged.
     */
    fun userMessage(error: ApiError): String = when (error.code) {
        "weak_password" -> "Пароль должен быть не короче 8 символов"
        "invalid_email" -> "Некорректный email"
        "invalid_phone" -> "Телефон должен быть в формате E.164 (например, +15551234567)"
        "email_taken" -> "Такой email уже зарегистрирован"
        "phone_taken" -> "Такой телефон уже зарегистрирован"
        "identifier_required" -> "Укажите email или телефон"
        "email_already_set", "phone_already_set" -> "Идентификатор уже задан и не может быть изменён"
        "identifiers_complete" -> "Оба идентификатора уже заданы"
        "invalid_name" -> "Укажите имя"
        "current_password_incorrect" -> "Неверный текущий пароль"
        "invalid_credentials" -> "Неверный идентификатор или пароль"
        "invalid_request" -> "Некорректный запрос"
        "no_files" -> "Файлы не выбраны"
        "file_too_large" -> "Файл превышает допустимый размер"
        "photo_not_found", "album_not_found", "object_not_found", "not_found" -> "Не найдено"
        "conflict" -> "Конфликт данных"
        "forbidden" -> "Недостаточно прав"
        "unauthorized" -> "Требуется вход в аккаунт"
        "internal_error" -> "Ошибка сервера, попробуйте позже"
        else -> error.message
    }

    /**
     * For example, 502 gives "internal_error" and 413 gives "file_too_large", both of which
     * userMessage translates.
     */
    private fun fallbackCode(status: Int): String = when (status) {
        401 -> "unauthorized"
        403 -> "forbidden"
        404 -> "not_found"
        409 -> "conflict"
        413 -> "file_too_large"
        else -> "internal_error"
    }

    /**
     * Plain English text kept only as ApiError.message; userMessage shows it only for codes it
     * doesn't list.
     */
    private fun fallbackMessage(status: Int): String = when (status) {
        401 -> "unauthorized"
        403 -> "forbidden"
        404 -> "not found"
        409 -> "conflict"
        413 -> "payload too large"
        else -> "internal server error"
    }
}
