// Stand-in for the MapLibre Android SDK (org.maplibre.android), whose native renderer cannot load on a JVM: a plain
// stand-in with only the members this app calls. It draws nothing; it keeps the style (sources, layers and their
// properties), the camera and the listeners, so the app's map code runs and its state stays readable.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

data class CameraPosition(val target: LatLng?, val zoom: Double, val bearing: Double = 0.0, val tilt: Double = 0.0)

sealed interface CameraUpdate {
    data class ToTarget(val target: LatLng, val zoom: Double) : CameraUpdate
    data class ToBounds(val bounds: LatLngBounds, val padding: Int) : CameraUpdate
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate.ToTarget(latLng, zoom)

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate.ToBounds(bounds, padding)
}
