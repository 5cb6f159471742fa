package com.torterex.android.domain.viewer

/**
 * Camera state for a 360° equirectangular panorama rendered as a textured sphere with a
 * perspective camera the user rotates.
 *
 * Yaw/pitch are changed by dragging ([drag]); the field of view is changed by zooming ([zoom]).
 */
class PanoramaCamera(
    yaw: Float = 0f,
    pitch: Float = 0f,
    fov: Float = DEFAULT_FOV,
) {
    /** Camera yaw in radians. Unbounded; no clamp. */
    var yaw: Float = yaw
        private set

    /** Camera pitch in radians. Clamped by [PITCH_LIMIT]. */
    var pitch: Float = pitch
        private set

    /** Field of view in radians. Clamped by [MIN_FOV] / [MAX_FOV]. */
    var fov: Float = fov.coerceIn(MIN_FOV, MAX_FOV)
        private set

    /**
     * scale converts drag pixels to radians. Yaw accumulates without wrapping, while pitch stops
     * at the pole limit instead of flipping over.
     */
    fun drag(dx: Float, dy: Float, scale: Float) {
        yaw += dx * scale
        pitch = (pitch + dy * scale).coerceIn(-PITCH_LIMIT, PITCH_LIMIT)
    }

    /** Multiplies FOV by [factor]; <1 zooms in, >1 zooms out. */
    fun zoom(factor: Float) {
        // A factor of zero or below lands on MIN_FOV rather than an invalid angle. Zooming out
        // stops at MAX_FOV however large the factor.
        fov = (fov * factor).coerceIn(MIN_FOV, MAX_FOV)
    }

    fun reset() {
        yaw = 0f
        pitch = 0f
        fov = DEFAULT_FOV
    }

    companion object {
        /** Initial vertical field of view in radians — ~75°. */
        val DEFAULT_FOV: Float = 1.3089969f

        /** Zoomed-in lower bound — ~30°. */
        val MIN_FOV: Float = 0.5235988f

        /** Zoomed-out upper bound — ~100°. */
        val MAX_FOV: Float = 1.7453293f

        /** ~89°, just inside ±π/2 so the camera never flips at the poles. */
        val PITCH_LIMIT: Float = 1.553343f
    }
}
