/*
 * Checks PanoramaCamera's view state. drag multiplies the deltas by a factor and adds them to yaw
 * and pitch; yaw is unbounded and pitch is clamped to ±PITCH_LIMIT. zoom multiplies the field of
 * view and clamps it to MIN_FOV..MAX_FOV. reset returns to zero yaw and pitch with DEFAULT_FOV.
 */
package com.torterex.android.domain.viewer

import com.torterex.android.domain.viewer.PanoramaCamera.Companion.DEFAULT_FOV
import com.torterex.android.domain.viewer.PanoramaCamera.Companion.MAX_FOV
import com.torterex.android.domain.viewer.PanoramaCamera.Companion.MIN_FOV
import com.torterex.android.domain.viewer.PanoramaCamera.Companion.PITCH_LIMIT
import org.junit.Assert.assertEquals
import org.junit.Test

class PanoramaCameraTest {
    @Test
    fun dragTurnsFreelyButStopsAtThePoles() {
        val camera = PanoramaCamera()
        // 1000 × 0.01 gives a yaw of 10; the tolerance absorbs float error.
        camera.drag(1000f, 0f, 0.01f)
        assertEquals(10f, camera.yaw, 1e-4f)
        camera.drag(0f, 1000f, 0.01f)
        assertEquals(PITCH_LIMIT, camera.pitch)
        // A large negative drag from the upper limit ends clamped at the lower one.
        camera.drag(0f, -5000f, 0.01f)
        assertEquals(-PITCH_LIMIT, camera.pitch)
    }

    @Test
    fun zoomStaysWithinItsFieldOfViewAndResetRestoresTheStart() {
        // A field of view passed to the constructor is clamped too, so 5 ends at MAX_FOV.
        assertEquals(MAX_FOV, PanoramaCamera(fov = 5f).fov)
        val camera = PanoramaCamera()
        // zoom(0.5) halves DEFAULT_FOV. A further 0.1 falls below MIN_FOV and is clamped, and 100
        // is clamped at MAX_FOV.
        camera.zoom(0.5f)
        assertEquals(DEFAULT_FOV / 2, camera.fov, 1e-6f)
        camera.zoom(0.1f)
        assertEquals(MIN_FOV, camera.fov)
        camera.zoom(100f)
        assertEquals(MAX_FOV, camera.fov)
        // A zero factor clamps to MIN_FOV instead of collapsing the view.
        camera.zoom(0f)
        assertEquals(MIN_FOV, camera.fov)

        camera.drag(50f, 50f, 0.01f)
        camera.reset()
        assertEquals(listOf(0f, 0f, DEFAULT_FOV), listOf(camera.yaw, camera.pitch, camera.fov))
    }
}
