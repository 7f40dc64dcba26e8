// Stand-in for the MapLibre Android SDK (org.maplibre.android), whose native renderer cannot load on a JVM: a plain
// stand-in with only the members this app calls. It draws nothing; it keeps the style (sources, layers and their
// properties), the camera and the listeners, so the app's map code runs and its state stays readable.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre = instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
