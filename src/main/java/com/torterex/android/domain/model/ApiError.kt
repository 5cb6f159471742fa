package com.torterex.android.domain.model

/**
 * Error de la API ya decodificado. [code] es el código máquina del error.
 */
data class ApiError(val code: String, val message: String, val status: Int)
