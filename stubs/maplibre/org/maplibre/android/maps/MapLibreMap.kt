// Stand-in for the MapLibre Android SDK (org.maplibre.android), whose native renderer cannot load on a JVM: a plain
// stand-in with only the members this app calls. It draws nothing; it keeps the style (sources, layers and their
// properties), the camera and the listeners, so the app's map code runs and its state stays readable.
package org.maplibre.android.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class UiSettings {
    var isRotateGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var compassMargins = intArrayOf(0, 0, 0, 0)
        private set

    fun setCompassMargins(left: Int, top: Int, right: Int, bottom: Int) {
        compassMargins = intArrayOf(left, top, right, bottom)
    }
}

/** Web Mercator with 512 px tiles, as the SDK uses; the camera target sits at the centre of the padded view. */
class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val (cx, cy) = map.centerPixel()
        val scale = map.worldSize()
        val target = map.cameraPosition.target ?: LatLng()
        return PointF(
            (cx + (worldX(latLng.longitude) - worldX(target.longitude)) * scale).toFloat(),
            (cy + (worldY(latLng.latitude) - worldY(target.latitude)) * scale).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val (cx, cy) = map.centerPixel()
        val scale = map.worldSize()
        val target = map.cameraPosition.target ?: LatLng()
        val x = worldX(target.longitude) + (point.x - cx) / scale
        val y = worldY(target.latitude) + (point.y - cy) / scale
        return LatLng(latitude(y), x * 360.0 - 180.0)
    }

    val visibleRegion: VisibleRegion
        get() {
            val ne = fromScreenLocation(PointF(map.width.toFloat(), 0f))
            val sw = fromScreenLocation(PointF(0f, map.height.toFloat()))
            return VisibleRegion(LatLngBounds(northEast = ne, southWest = sw))
        }

    internal companion object {
        fun worldX(lon: Double) = (lon + 180.0) / 360.0
        fun worldY(lat: Double): Double {
            val clamped = lat.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
            return (1.0 - ln(tan(clamped) + 1.0 / kotlin.math.cos(clamped)) / PI) / 2.0
        }
        fun latitude(y: Double) = atan(kotlin.math.sinh(PI * (1.0 - 2.0 * y))) * 180.0 / PI
    }
}

class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this)
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 1.0)
        private set
    var padding = intArrayOf(0, 0, 0, 0)
        private set
    var minZoom = 0.0
        private set
    var maxZoom = 25.5
        private set
    private val styleWaiters = mutableListOf<Style.OnStyleLoaded>()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    internal val width get() = view.width.takeIf { it > 0 } ?: DEFAULT_SIZE_PX
    internal val height get() = view.height.takeIf { it > 0 } ?: DEFAULT_SIZE_PX

    internal fun worldSize() = 512.0 * Math.pow(2.0, cameraPosition.zoom)

    internal fun centerPixel() = Pair(
        (width + padding[0] - padding[2]) / 2.0,
        (height + padding[1] - padding[3]) / 2.0,
    )

    /** Loads a new, empty style from [uri] (nothing is fetched), then calls [onLoaded] and the waiters. */
    fun setStyle(uri: String, onLoaded: Style.OnStyleLoaded? = null) {
        style = null
        Handler(Looper.getMainLooper()).post {
            val loaded = Style(uri)
            style = loaded
            onLoaded?.onStyleLoaded(loaded)
            styleWaiters.toList().also { styleWaiters.clear() }.forEach { it.onStyleLoaded(loaded) }
        }
    }

    fun getStyle(onLoaded: Style.OnStyleLoaded) {
        style?.let { onLoaded.onStyleLoaded(it) } ?: styleWaiters.add(onLoaded)
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = intArrayOf(left, top, right, bottom)
    }

    fun setMinZoomPreference(zoom: Double) {
        minZoom = zoom
    }

    fun setMaxZoomPreference(zoom: Double) {
        maxZoom = zoom
    }

    fun moveCamera(update: CameraUpdate) {
        // A ToTarget update resets bearing and tilt to 0 here, whereas the SDK's newLatLngZoom
        // keeps the camera's current bearing and tilt.
        cameraPosition = when (update) {
            is CameraUpdate.ToTarget -> CameraPosition(update.target, update.zoom.coerceIn(minZoom, maxZoom))
            is CameraUpdate.ToBounds -> fit(update.bounds, update.padding)
        }
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    /** There is no animation: the camera is where it ends at once. */
    fun easeCamera(update: CameraUpdate, durationMs: Int = 300) = moveCamera(update)

    private fun fit(bounds: LatLngBounds, paddingPx: Int): CameraPosition {
        val w = max(1.0, width - padding[0] - padding[2] - 2.0 * paddingPx)
        val h = max(1.0, height - padding[1] - padding[3] - 2.0 * paddingPx)
        val dx = max(1e-9, Projection.worldX(bounds.northEast.longitude) - Projection.worldX(bounds.southWest.longitude))
        val dy = max(1e-9, Projection.worldY(bounds.southWest.latitude) - Projection.worldY(bounds.northEast.latitude))
        val zoom = log2(min(w / (512.0 * dx), h / (512.0 * dy))).coerceIn(minZoom, maxZoom)
        val centerY = (Projection.worldY(bounds.southWest.latitude) + Projection.worldY(bounds.northEast.latitude)) / 2
        return CameraPosition(LatLng(Projection.latitude(centerY), bounds.center.longitude), zoom)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    /** A tap at [point]: the listeners in order until one consumes it, as the SDK does. */
    fun performClick(point: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(point) }

    /**
     * Features of the given layers' GeoJSON sources drawn near [point]: points within their circle radius (or a
     * finger's width), top layer first.
     */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val current = style ?: return emptyList()
        val density = view.resources.displayMetrics.density
        return current.layers.asReversed()
            .filter { layerIds.isEmpty() || it.id in layerIds }
            .flatMap { layer -> hits(current, layer, point, density) }
    }

    private fun hits(style: Style, layer: Layer, point: PointF, density: Float): List<Feature> {
        // Only Point features of GeoJSON sources can be hit, within the layer's circle-radius or
        // 12 dp, whereas the SDK hit-tests any rendered geometry, such as lines and polygons.
        val source = style.getSource(layer.sourceId) as? GeoJsonSource ?: return emptyList()
        val radius = ((layer.properties["circle-radius"] as? Float) ?: 12f) * density
        return source.features().filter { feature ->
            val geometry = feature.geometry() as? Point ?: return@filter false
            val screen = projection.toScreenLocation(LatLng(geometry.latitude(), geometry.longitude()))
            hypot((screen.x - point.x).toDouble(), (screen.y - point.y).toDouble()) <= radius
        }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    private companion object {
        const val DEFAULT_SIZE_PX = 1080
    }
}
