package com.torterex.android.ui.devicealbum

// Default content type for cover grid items: every item shares the same (null) type.
internal val coverNullContentType: (Any?) -> Any? = { null }
