/*
 * Signals that plain HTTP is refused until insecure LAN mode is enabled.
 */
package com.torterex.android.domain.model

class InsecureConnectionBlockedException :
    IllegalStateException("plain HTTP is disabled; enable insecure LAN mode")
