/*
 * Classifies media as image, video, panorama or other, parsing loose type strings and recognising
 * a panorama tag name.
 */
package com.torterex.android.domain.model

enum class MediaKind {
    IMAGE,
    VIDEO,
    PANORAMA,
    OTHER;

    /**
     * from lowercases input first, so "Photo" gives IMAGE, while null gives OTHER.
     */
    companion object {
        const val PANO_TAG = "pano360"

        /**
         * Trims and ignores case, so " Pano360 " matches.
         */
        fun isPanoTag(name: String): Boolean = name.trim().equals(PANO_TAG, ignoreCase = true)

        // 未知值兜 OTHER
        fun from(raw: String?): MediaKind = when (raw?.lowercase()) {
            "image", "photo" -> IMAGE
            "video" -> VIDEO
            "panorama", "pano" -> PANORAMA
            else -> OTHER
        }
    }
}
