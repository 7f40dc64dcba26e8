/*
 * Draws a highlight for the selected POI on a MapLibre map as two circle layers over one GeoJSON
 * point source. Each run removes the old layers and source, then adds new ones only for a POI with
 * valid coordinates. A later run replaces the highlight, and a run with no valid POI clears it.
 */
package com.example.tripforfun

import android.graphics.Color
import java.util.Locale
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

private class PoiSelectionHighlight(
    private val map: MapLibreMap,
    private val selectedPoi: PoiPoint?
) {
    fun run() {
        // All changes go through the Style handed to the getStyle callback.
        map.getStyle { style ->
            val sourceId = "poi-selected-source"
            val glowId = "poi-selected-glow-layer"
            val ringId = "poi-selected-ring-layer"

            // Layers are removed before the source they read from, and a failed removal is ignored
            // so the refresh carries on.
            listOf(glowId, ringId).forEach { layerId ->
                try {
                    style.removeLayer(layerId)
                } catch (_: Exception) {
                }
            }

            try {
                style.removeSource(sourceId)
            } catch (_: Exception) {
            }

            // A null or invalid POI stops here and leaves no highlight, because the old one was
            // already removed.
            val poi = selectedPoi?.takeIf(PoiPoint::hasValidCoordinates) ?: return@getStyle

            // GeoJSON positions are ordered [lon, lat]
            val coordinates = String.format(Locale.US, "[%.8f,%.8f]", poi.lon, poi.lat)

            // Locale.US keeps a point as the decimal separator, so lon 13.4 becomes 13.40000000 in
            // the JSON.
            val geoJson = """
            {
              "type": "FeatureCollection",
              "features": [
                {
                  "type": "Feature",
                  "geometry": {
                    "type": "Point",
                    "coordinates": $coordinates
                  },
                  "properties": {}
                }
              ]
            }
            """.trimIndent()

            style.addSource(GeoJsonSource(sourceId, geoJson))

            // The glow is a wide, soft disc with radius 24 at 22% opacity.
            val glowLayer = CircleLayer(glowId, sourceId).apply {
                setProperties(
                    PropertyFactory.circleRadius(24f),
                    PropertyFactory.circleColor(Color.parseColor("#FFB347")),
                    PropertyFactory.circleOpacity(0.22f)
                )
            }
            style.addLayer(glowLayer)

            // The ring has radius 19, a transparent fill and a stroke 3 wide. It is added after
            // the glow, so it draws on top of it.
            val ringLayer = CircleLayer(ringId, sourceId).apply {
                setProperties(
                    PropertyFactory.circleRadius(19f),
                    PropertyFactory.circleColor(Color.parseColor("#00000000")),
                    PropertyFactory.circleStrokeWidth(3f),
                    PropertyFactory.circleStrokeColor(Color.parseColor("#FFF4E3")),
                    PropertyFactory.circleOpacity(1f)
                )
            }
            style.addLayer(ringLayer)
        }
    }
}
