/*
 * Checks PhotoZoom's pinch and pan model. The fit scale shows the whole image in the viewport and
 * is capped at 1, so small images are never enlarged. The scale stays between fit and MAX_SCALE,
 * and the focus point stays still while scaling. Pan offsets stop at the image edges, and a double
 * tap toggles between fit and natural size.
 */
package com.torterex.android.domain.viewer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhotoZoomTest {
    @Test
    fun startsFittedNeverUpscalesAndKeepsZoomUntilASizeChanges() {
        // A 4000×3000 image in a 1000×1000 viewport fits at min(1000/4000, 1000/3000) = 0.25.
        val zoom = PhotoZoom(4000f, 3000f, 1000f, 1000f)
        assertEquals(0.25f, zoom.scale)
        assertFalse(zoom.isZoomed)
        assertEquals(1f, PhotoZoom(100f, 100f, 1000f, 1000f).fitScale)
        // A default-constructed PhotoZoom also has a fit scale of 1.
        assertEquals(1f, PhotoZoom().fitScale)

        // Setting the same viewport and natural size again keeps the zoom at 1.
        zoom.scaleTo(1f)
        zoom.setViewport(1000f, 1000f)
        zoom.setNaturalSize(4000f, 3000f)
        assertEquals(1f, zoom.scale)
        // A new viewport size refits to min(2000/4000, 1000/3000) = 1/3 and recentres.
        zoom.setViewport(2000f, 1000f)
        assertEquals(1f / 3f, zoom.scale, 1e-6f)
        assertEquals(0f, zoom.offsetX)
    }

    @Test
    fun scaleStaysBetweenFitAndMaxAroundAStillFocusAndPanStaysOnTheImage() {
        val zoom = PhotoZoom(2000f, 1000f, 1000f, 1000f)
        // The fit is 1000/2000 = 0.5, so shrinking below it stays at 0.5.
        zoom.scaleBy(0.1f, 0f, 0f)
        assertEquals(0.5f, zoom.scale)
        zoom.scaleTo(10f)
        assertEquals(PhotoZoom.MAX_SCALE, zoom.scale)

        zoom.reset()
        // Doubling around a point 100 px right of centre keeps that point under the fingers.
        zoom.scaleBy(2f, 100f, 0f)
        assertEquals(1f, zoom.scale)
        // layerScale is scale over fit here: 1 / 0.5 = 2. Scaling ×2 about x = 100 gives offset
        // 100 − 2 × 100 = −100.
        assertEquals(2f, zoom.layerScale)
        assertEquals(-100f, zoom.offsetX)
        // 2000 px shown in 1000 px may move 500 px each way; 1000 px high fits, so it stays centred.
        zoom.panBy(-1000f, 50f)
        assertEquals(-500f, zoom.offsetX)
        assertEquals(0f, zoom.offsetY)
    }

    @Test
    fun doubleTapTogglesBetweenFitAndNaturalSize() {
        val zoom = PhotoZoom(2000f, 1000f, 1000f, 1000f)
        // A double tap 200 px right of centre goes from fit, 0.5, to natural size, 1.
        zoom.toggleDoubleTap(200f, 0f)
        assertEquals(1f, zoom.scale)
        assertTrue(zoom.isZoomed)
        zoom.toggleDoubleTap()
        assertEquals(0.5f, zoom.scale)
        // Returning to fit also recentres the image.
        assertEquals(0f, zoom.offsetX)
        assertFalse(zoom.isZoomed)

        // A 100×100 image already fits at scale 1, so a double tap cannot zoom it.
        val small = PhotoZoom(100f, 100f, 1000f, 1000f)
        small.toggleDoubleTap()
        assertFalse(small.isZoomed)
    }
}
