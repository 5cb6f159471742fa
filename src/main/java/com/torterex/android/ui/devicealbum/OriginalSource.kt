package com.torterex.android.ui.devicealbum

/** 原图来源(url 与宽高)。 */
data class OriginalSource(val url: String, val width: Int, val height: Int)
