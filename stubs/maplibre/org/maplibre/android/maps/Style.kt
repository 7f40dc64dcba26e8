// Stand-in for the MapLibre Android SDK (org.maplibre.android), whose native renderer cannot load on a JVM: a plain
// stand-in with only the members this app calls. It draws nothing; it keeps the style (sources, layers and their
// properties), the camera and the listeners, so the app's map code runs and its state stays readable.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String) {
    private val sourceList = mutableListOf<Source>()
    private val layerList = mutableListOf<Layer>()

    val sources: List<Source> get() = sourceList.toList()

    /** Bottom to top, in the order added. */
    val layers: List<Layer> get() = layerList.toList()

    fun addSource(source: Source) {
        check(sourceList.none { it.id == source.id }) { "Source ${source.id} already exists" }
        sourceList += source
    }

    fun addLayer(layer: Layer) {
        check(layerList.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layerList += layer
    }

    fun getSource(id: String): Source? = sourceList.firstOrNull { it.id == id }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun removeLayer(id: String): Boolean = layerList.removeAll { it.id == id }

    /** Like the SDK, a source that a layer still uses stays. */
    fun removeSource(id: String): Boolean =
        if (layerList.any { it.sourceId == id }) false else sourceList.removeAll { it.id == id }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
