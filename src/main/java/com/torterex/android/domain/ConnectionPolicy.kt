package com.torterex.android.domain

import com.torterex.android.domain.model.InsecureConnectionBlockedException

/**
 * Política de comunicação de rede do GALO: conexão em texto claro (`http://`)
 * só é tolerada quando explicitamente liberada pelo chamador.
 *
 * Esta é a regra de decisão pura; quem abre a conexão consulta esta classe
 * antes.
 */
object ConnectionPolicy {

    /** Verdadeiro quando a URL usa o esquema não-seguro `http`. */
    fun isInsecure(url: String): Boolean {
        val normalized = url.trim().lowercase()
        return normalized.startsWith("http://")
    }

    /** Verdadeiro quando a URL usa um esquema seguro (`https`). */
    fun isSecure(url: String): Boolean = url.trim().lowercase().startsWith("https://")

    /**
     * Lança [InsecureConnectionBlockedException] se a URL é não-segura e
     * [insecureAllowed] NÃO a libera. As demais URLs passam sempre.
     */
    fun check(url: String, insecureAllowed: Boolean) {
        if (isInsecure(url) && !insecureAllowed) {
            throw InsecureConnectionBlockedException()
        }
    }
}
