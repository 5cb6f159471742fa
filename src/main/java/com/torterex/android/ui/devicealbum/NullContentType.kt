package com.torterex.android.ui.devicealbum

// Default content type for list items: every item shares the same (null) type.
internal val nullContentType: (Any?) -> Any? = { null }
