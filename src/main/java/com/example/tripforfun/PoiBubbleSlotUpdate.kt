/*
 * Keeps the selected POI in the map's bubble slot and reports where it sits on screen. It captures
 * the map, its view, the POI and the Compose state holders once, and each call repeats the same
 * two steps in the same order.
 */
package com.example.tripforfun

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal class PoiBubbleSlotUpdate(
    private val map: MapLibreMap,
    private val mapView: MapView,
    private val poi: PoiPoint,
    private val currentSelectedPoi: State<PoiPoint?>,
    private val currentOnPoiScreenPositionChange: State<(Offset?) -> Unit>,
    private val mapRefDelegate: MutableState<MapLibreMap?>
) {
    /**
     * The POI is moved first and its screen position reported second, so the report follows the
     * move within the call.
     */
    fun run() {
        movePoiIntoBubbleSlot(map, mapView, poi)
        updateSelectedPoiScreenPosition(currentSelectedPoi, currentOnPoiScreenPositionChange, mapRefDelegate)
    }

    /** Builds the effect that moves the POI into the bubble slot and reports its screen position. */
    fun update() {
        // Repeats exactly what run() does, with the same order and arguments.
        movePoiIntoBubbleSlot(map, mapView, poi)
        updateSelectedPoiScreenPosition(currentSelectedPoi, currentOnPoiScreenPositionChange, mapRefDelegate)
    }
}
