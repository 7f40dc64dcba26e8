// Stand-in for the MapLibre Android SDK (org.maplibre.android), whose native renderer cannot load on a JVM: a plain
// stand-in with only the members this app calls. It draws nothing; it keeps the style (sources, layers and their
// properties), the camera and the listeners, so the app's map code runs and its state stays readable.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onLowMemory() = Unit
    fun onDestroy() = Unit

    /** The map is ready after the view's current work, as with the SDK's renderer. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
