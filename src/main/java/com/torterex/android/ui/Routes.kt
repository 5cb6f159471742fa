/*
 * Holds the navigation route patterns and builds concrete routes from them. Each builder fills the
 * braces of its matching pattern, so a pattern and its builder must change together.
 */
package com.torterex.android.ui

object Routes {
    const val SETUP = "setup"
    const val AUTH = "auth"
    const val ALBUMS = "albums"
    const val ALBUM = "album/{albumId}"
    const val VIEWER = "album/{albumId}/viewer?index={index}"
    const val PROFILE = "profile"
    const val UPLOADS = "uploads"
    const val DEVICE_ALBUM = "deviceAlbum/{deviceAlbumId}"
    const val ALBUM_SETTINGS = "album/{albumId}/settings"
    const val ATTRIBUTE_SETTINGS = "attributeSettings"

    fun album(albumId: String) = "album/$albumId"

    /**
     * For example, viewer("a1", 3) gives album/a1/viewer?index=3, which matches the VIEWER
     * pattern.
     */
    fun viewer(albumId: String, index: Int) = "album/$albumId/viewer?index=$index"

    fun deviceAlbum(deviceAlbumId: String) = "deviceAlbum/$deviceAlbumId"

    fun albumSettings(albumId: String) = "album/$albumId/settings"
}
