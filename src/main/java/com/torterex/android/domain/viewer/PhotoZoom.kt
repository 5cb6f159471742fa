package com.torterex.android.domain.viewer

import kotlin.math.min

/**
 * 2D zoom/pan state for a regular (non-panorama) photo viewer.
 *
 * A pure-state class with no view dependency, so it can be driven by raw touch input from any
 * host or a unit test.
 *
 *  * [scale] is the total scale relative to the image's *naturalWidth/naturalHeight*. It is
 *    kept between [fitScale] and [MAX_SCALE].
 *  * [offsetX]/[offsetY] are the center-relative pan offsets, in viewport pixels.
 */
class PhotoZoom(
    private var naturalWidth: Float = 0f,
    private var naturalHeight: Float = 0f,
    private var viewportWidth: Float = 0f,
    private var viewportHeight: Float = 0f,
) {
    var scale: Float = 1f
        private set
    var offsetX: Float = 0f
        private set
    var offsetY: Float = 0f
        private set

    /**
     * With all sizes still zero, fitScale is 1, so a fresh instance starts at scale 1 with no
     * offset.
     */
    init {
        reset()
    }

    /** The scale at which the whole image fits the viewport; capped at 1 so small images aren't upscaled. */
    val fitScale: Float
        get() {
            if (naturalWidth <= 0f || naturalHeight <= 0f || viewportWidth <= 0f || viewportHeight <= 0f) {
                return 1f
            }
            // Example: a 4000×3000 image in a 1000×1000 viewport gives min(0.25, 0.333) = 0.25.
            return min(viewportWidth / naturalWidth, viewportHeight / naturalHeight).coerceAtMost(1f)
        }

    /** True when the image is scaled beyond [fitScale]. */
    val isZoomed: Boolean get() = scale > fitScale + ZOOMED_EPSILON

    /** Actual pixel size of the image as it covers the viewport at [scale]. */
    val displayWidth: Float get() = naturalWidth * scale

    val displayHeight: Float get() = naturalHeight * scale

    /** The relative scale that should be applied to the fit-sized layer in the UI. */
    val layerScale: Float get() = if (fitScale > 0f) scale / fitScale else 1f

    fun setViewport(width: Float, height: Float) {
        // Equal sizes return early, so repeated layout passes keep the current zoom. Any real
        // change resets it.
        if (width == viewportWidth && height == viewportHeight) return
        viewportWidth = width
        viewportHeight = height
        reset()
    }

    fun setNaturalSize(width: Float, height: Float) {
        if (width == naturalWidth && height == naturalHeight) return
        naturalWidth = width
        naturalHeight = height
        reset()
    }

    fun reset() {
        scale = fitScale
        offsetX = 0f
        offsetY = 0f
    }

    /** Apply [factor] to the current scale, focalpointed at ([focusX], [focusY]) relative to the center. */
    fun scaleBy(factor: Float, focusX: Float, focusY: Float) {
        scaleTo(scale * factor, focusX, focusY)
    }

    fun scaleTo(target: Float, focusX: Float = 0f, focusY: Float = 0f) {
        val clamped = target.coerceIn(fitScale, MAX_SCALE)
        // The early return skips needless work. Because scale never drops below fitScale, which is
        // positive, the ratio never divides by zero.
        if (clamped == scale) return
        val ratio = clamped / scale
        // This keeps the image point under the focus fixed. Example: focus 100, offset 0 and ratio
        // 2 give offset -100.
        offsetX = focusX - (focusX - offsetX) * ratio
        offsetY = focusY - (focusY - offsetY) * ratio
        scale = clamped
        clampOffsets()
    }

    fun panBy(dx: Float, dy: Float) {
        offsetX += dx
        offsetY += dy
        clampOffsets()
    }

    fun toggleDoubleTap(focusX: Float = 0f, focusY: Float = 0f) {
        // Double tap jumps to natural size (scale 1). When fitScale is already 1, the clamp makes
        // this a no-op.
        if (isZoomed) reset() else scaleTo(1f, focusX, focusY)
    }

    private fun clampOffsets() {
        // Pan may reach half the excess on each side. If the image is smaller than the viewport,
        // the offset is pinned to 0, which keeps it centred.
        val overscrollX = ((displayWidth - viewportWidth) / 2f).coerceAtLeast(0f)
        val overscrollY = ((displayHeight - viewportHeight) / 2f).coerceAtLeast(0f)
        offsetX = offsetX.coerceIn(-overscrollX, overscrollX)
        offsetY = offsetY.coerceIn(-overscrollY, overscrollY)
    }

    companion object {
        /** Upper bound for [scale], relative to the image's natural size. */
        const val MAX_SCALE: Float = 2f

        private const val ZOOMED_EPSILON = 0.001f
    }
}
