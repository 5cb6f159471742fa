package com.torterex.android.domain.model

/** Fallo de la API; lleva el [ApiError] con el código y el mensaje. */
class ApiException(val error: ApiError) : Exception(error.message) {
    /**
     * Argument order differs from ApiError: status comes first here.
     */
    constructor(status: Int, code: String, message: String) : this(ApiError(code, message, status))
}
