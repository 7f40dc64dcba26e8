/*
 * Pushes the current trip state into the MapLibre style once it is available. Markers, suggestion
 * points, the route and variant lines are refreshed in one call, and when a camera fit was
 * requested with a key, that key is stored in shared Compose state.
 */
package com.example.tripforfun

import android.util.Log

import androidx.compose.runtime.MutableState

import org.maplibre.android.maps.MapLibreMap

internal fun updateTripArchitectMapStyle(
    map: MapLibreMap,
    startPoint: GeoPoint?,
    destinationPoint: GeoPoint?,
    basketPoints: List<GeoPoint>,
    basketItems: List<TripBasketItem>,
    renderedSuggestionPoints: List<GeoPoint>,
    routePoints: List<GeoPoint>,
    routeVariants: List<TripArchitectRouteVariantUi>,
    selectedRouteVariantId: String?,
    shouldFitCamera: Boolean,
    visibleLayers: Set<TripArchitectMapLayer>,
    cameraFitKey: String?,
    lastCameraFitKey: MutableState<String?>,
) {
    map.getStyle { style ->
        try {
            updateTripArchitectMapLayers(
                style = style,
                map = map,
                startPoint = startPoint,
                destinationPoint = destinationPoint,
                basketPoints = basketPoints,
                basketItems = basketItems,
                suggestionPoints = renderedSuggestionPoints,
                routePoints = routePoints,
                routeVariants = routeVariants,
                selectedRouteVariantId = selectedRouteVariantId,
                fitCamera = shouldFitCamera,
                visibleLayers = visibleLayers,
            )
            // The key is recorded only after the layer update returns without throwing, so a
            // failed update leaves the previous key in place.
            if (shouldFitCamera && cameraFitKey != null) {
                lastCameraFitKey.value = cameraFitKey
            }
        } catch (exception: Exception) {
            // Failures are logged and swallowed so that a bad style update does not escape the map
            // callback.
            Log.e("TripArchitectMap", "Failed to update map layers", exception)
        }
    }
}
