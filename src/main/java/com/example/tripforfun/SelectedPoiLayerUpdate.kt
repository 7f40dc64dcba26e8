/*
 * Replaces the highlight around one selected POI on a MapLibre map. Once the style is loaded, it
 * deletes any previous highlight layers and their source. Then, if a POI with valid coordinates is
 * given, it draws a soft glow circle with a stroked ring on top. With a null POI or invalid
 * coordinates, the call only clears the old highlight.
 */
package com.example.tripforfun

import android.graphics.Color

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/** Builds the effect that draws the selected-POI highlight rings. */
internal class SelectedPoiLayerUpdate(
    private val map: MapLibreMap,
    private val selectedPoi: PoiPoint?,
) {
    fun update() {
        map.getStyle { style ->
            listOf(
                "poi-selected-glow-layer",
                "poi-selected-ring-layer",
            ).forEach { layerId ->
                try {
                    // An absent layer makes removal throw; the error is ignored so the remaining
                    // removals still run.
                    style.removeLayer(layerId)
                } catch (exception: Exception) {
                }
            }
            // The source is removed after its layers, since MapLibre will not remove a source that
            // a layer still uses.
            try {
                style.removeSource("poi-selected-source")
            } catch (exception: Exception) {
            }

            selectedPoi?.takeIf { it.hasValidCoordinates() }?.let { poi ->
                style.addSource(GeoJsonSource("poi-selected-source", buildHomePoiGeoJson(listOf(poi))))

                val glowLayer =
                    CircleLayer("poi-selected-glow-layer", "poi-selected-source").apply {
                        setProperties(
                            PropertyFactory.circleRadius(24.0f),
                            PropertyFactory.circleColor(Color.parseColor("#FFB347")),
                            PropertyFactory.circleOpacity(0.22f),
                        )
                    }
                style.addLayer(glowLayer)

                val ringLayer =
                    CircleLayer("poi-selected-ring-layer", "poi-selected-source").apply {
                        setProperties(
                            PropertyFactory.circleRadius(19.0f),
                            PropertyFactory.circleColor(Color.parseColor("#00000000")),
                            PropertyFactory.circleStrokeWidth(3.0f),
                            PropertyFactory.circleStrokeColor(Color.parseColor("#FFF4E3")),
                            PropertyFactory.circleOpacity(1.0f),
                        )
                    }
                // Added after the glow, so the ring draws above it.
                style.addLayer(ringLayer)
            }
        }
    }
}
