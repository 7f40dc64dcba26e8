/*
 * Converts between geographic points and screen pixels for a map drawn into area, centred at
 * world-pixel coordinates for zoom and rotated by bearingDegrees. project turns a GeoPoint into
 * world pixels, rotates its offset from the centre onto the screen and shifts it by the area
 * centre; screenToGeo undoes those steps in reverse order.
 */
package com.example.tripforfun

import android.graphics.RectF
import kotlin.math.hypot

data class CarMapViewport(
    val zoom: Int,
    val centerX: Double,
    val centerY: Double,
    val area: RectF,
    val bearingDegrees: Double = 0.0
) {
    // Diagonal of the visible area, so the tile range covers the area at any bearing.
    private val tileCoverage: Double
        get() = hypot(area.width().toDouble(), area.height().toDouble())

    /**
     * Example: centerX 1000 with a 300 by 400 area gives a 500 diagonal, so the left edge is 1000
     * - 250 - 256 = 494.
     */
    val tileLeftWorld: Double
        get() = centerX - (tileCoverage / 2.0) - 256.0

    val tileRightWorld: Double
        get() = centerX + (tileCoverage / 2.0) + 256.0

    val tileTopWorld: Double
        get() = centerY - (tileCoverage / 2.0) - 256.0

    val tileBottomWorld: Double
        get() = centerY + (tileCoverage / 2.0) + 256.0

    fun project(point: GeoPoint): ScreenPoint {
        val world = point.toWorldPixel(zoom)
        val rotated = rotateWorldDeltaToScreen(
            world.x - centerX,
            world.y - centerY,
            bearingDegrees
        )
        return ScreenPoint(
            x = area.centerX() + rotated.x.toFloat(),
            y = area.centerY() + rotated.y.toFloat()
        )
    }

    fun screenToGeo(x: Float, y: Float): GeoPoint {
        val worldDelta = rotateScreenDeltaToWorld(
            x - area.centerX(),
            y - area.centerY(),
            bearingDegrees
        )
        return worldPixelToGeo(
            zoom = zoom,
            x = centerX + worldDelta.x,
            y = centerY + worldDelta.y
        )
    }

    /**
     * Keeps zoom, centre and bearing but drops area.
     */
    fun toManual(): CarManualMapViewport {
        return CarManualMapViewport(
            zoom = zoom,
            centerX = centerX,
            centerY = centerY,
            bearingDegrees = bearingDegrees
        )
    }
}
