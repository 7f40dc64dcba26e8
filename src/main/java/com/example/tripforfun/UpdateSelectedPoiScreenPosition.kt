package com.example.tripforfun

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Reports where the selected POI stands on screen after the map changed, so a bubble can follow it; nothing is
 * reported while no POI is selected or the map is not ready. The State holders give the latest selection and
 * callback, not those of an earlier composition.
 */
fun updateSelectedPoiScreenPosition(
    currentSelectedPoi: State<PoiPoint?>,
    currentOnPoiScreenPositionChange: State<(Offset) -> Unit>,
    mapRef: MutableState<MapLibreMap?>,
) {
    val poi = currentSelectedPoi.value ?: return
    val map = mapRef.value ?: return
    if (!poi.hasValidCoordinates()) return
    val point = map.projection.toScreenLocation(LatLng(poi.lat, poi.lon))
    currentOnPoiScreenPositionChange.value(Offset(point.x, point.y))
}
