// Stand-in for the MapLibre Android SDK (org.maplibre.android), whose native renderer cannot load on a JVM: a plain
// stand-in with only the members this app calls. It draws nothing; it keeps the style (sources, layers and their
// properties), the camera and the listeners, so the app's map code runs and its state stays readable.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

/** Keeps the GeoJSON it is given; [features] parses it (a Feature or a FeatureCollection). */
class GeoJsonSource(id: String, geoJson: String? = null) : Source(id) {
    var geoJson: String? = geoJson
        private set

    fun setGeoJson(json: String) {
        geoJson = json
    }

    fun features(): List<Feature> {
        val json = geoJson?.takeIf { it.isNotBlank() } ?: return emptyList()
        return if (json.contains("\"FeatureCollection\"")) FeatureCollection.fromJson(json).features().orEmpty()
        else listOf(Feature.fromJson(json))
    }
}
