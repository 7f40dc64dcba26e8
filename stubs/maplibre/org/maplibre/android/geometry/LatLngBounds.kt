// Stand-in for the MapLibre Android SDK (org.maplibre.android), whose native renderer cannot load on a JVM: a plain
// stand-in with only the members this app calls. It draws nothing; it keeps the style (sources, layers and their
// properties), the camera and the listeners, so the app's map code runs and its state stays readable.
package org.maplibre.android.geometry

data class LatLngBounds(val northEast: LatLng, val southWest: LatLng) {
    val center: LatLng
        get() = LatLng((northEast.latitude + southWest.latitude) / 2, (northEast.longitude + southWest.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        /** Like the SDK, it needs at least two points. */
        fun build(): LatLngBounds {
            check(points.size >= 2) { "Cannot create a LatLngBounds from ${points.size} items" }
            return LatLngBounds(
                northEast = LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
                southWest = LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            )
        }
    }
}

class VisibleRegion(val latLngBounds: LatLngBounds)
