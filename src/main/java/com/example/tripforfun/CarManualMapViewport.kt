/*
 * Holds a manually set zoom, center and bearing, with no drawing area attached.
 */
package com.example.tripforfun

import android.graphics.RectF

data class CarManualMapViewport(
    val zoom: Int,
    val centerX: Double,
    val centerY: Double,
    val bearingDegrees: Double
) {
    /**
     * Copies these fields unchanged into a CarMapViewport; only the area comes from the caller.
     */
    fun toViewport(area: RectF): CarMapViewport {
        return CarMapViewport(
            zoom = zoom,
            centerX = centerX,
            centerY = centerY,
            area = area,
            bearingDegrees = bearingDegrees
        )
    }
}
