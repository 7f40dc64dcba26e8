/*
 * Redraws the trip-planning overlay on a MapLibre style. Each call first removes every layer and
 * source whose id starts with "architect-", then adds route lines, suggestion and basket circles,
 * and start and destination markers, depending on which layers are visible, and can then fit the
 * camera to what was drawn. Route points are thinned by MapProcessing.renderTrackForMap and turned
 * into GeoJSON strings by the builder functions below. Layers are added in the order route,
 * suggestions, basket, start, destination, so later layers draw on top. Variant colours come from
 * hashing the variant id into a fixed palette, so an id gets the same colour on the map and,
 * through routeVariantDisplayColor, in Compose UI.
 */
package com.example.tripforfun

import android.graphics.Color
import androidx.compose.ui.graphics.Color as ComposeColor
import java.util.Locale
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Point budget passed to MapProcessing.renderTrackForMap for every route line, both when drawing
 * and when collecting points for the camera.
 */
private const val TRIP_ARCHITECT_ROUTE_RENDER_POINT_LIMIT = 1_400
/**
 * Indexed by routeVariantDisplayColorHex, so changing the order or size of this list changes the
 * colour of every variant id.
 */
private val routeVariantPalette = listOf(
    "#146EF5",
    "#E25555",
    "#21A67A",
    "#B15EFF",
    "#F2A024",
)

/**
 * Replaces the whole previous overlay instead of diffing it, so every argument must describe the
 * full desired state.
 */
fun updateTripArchitectMapLayers(
    style: Style,
    map: MapLibreMap,
    startPoint: GeoPoint?,
    destinationPoint: GeoPoint?,
    basketPoints: List<GeoPoint>,
    basketItems: List<TripBasketItem> = emptyList(),
    suggestionPoints: List<GeoPoint> = emptyList(),
    routePoints: List<GeoPoint> = emptyList(),
    routeVariants: List<TripArchitectRouteVariantUi> = emptyList(),
    selectedRouteVariantId: String? = null,
    fitCamera: Boolean = true,
    visibleLayers: Set<TripArchitectMapLayer> = defaultVisibleTripArchitectLayers(),
) {
    // Layers are removed before sources because MapLibre will not remove a source that a layer
    // still uses. Errors are swallowed so that a partly cleared style does not stop the redraw.
    style.layers.mapNotNull { it.id }.filter { it.startsWith("architect-") }.forEach { layerId ->
        try {
            style.removeLayer(layerId)
        } catch (_: Exception) {
        }
    }
    style.sources.mapNotNull { it.id }.filter { it.startsWith("architect-") }.forEach { sourceId ->
        try {
            style.removeSource(sourceId)
        } catch (_: Exception) {
        }
    }

    // Waypoint centres come from the basket items, using the start and destination. When that
    // gives an empty list, the raw basketPoints are used instead.
    val effectiveBasketPoints = basketItems.orderedWaypointCenters(startPoint, destinationPoint)
        .ifEmpty { basketPoints }
    // Non-empty routePoints are used exactly as given. dedupeAdjacentRoutePoints applies only to
    // the fallback polyline, start then basket then destination, because the postfix call binds
    // tighter than the elvis operator.
    val blueRoutePoints = routePoints.takeIf { it.isNotEmpty() } ?: buildList {
        startPoint?.let(::add)
        addAll(effectiveBasketPoints)
        destinationPoint?.let(::add)
    }.dedupeAdjacentRoutePoints()
    // A variant needs at least two points to form a line. Variants with fewer points are skipped
    // when drawing and when fitting the camera.
    val hasRouteVariants = routeVariants.any { it.points.size >= 2 }
    // Items without a geometry centre are dropped, so this list can be shorter than basketItems.
    // Each kept item carries its itemId into the GeoJSON properties.
    val orderedBasketFeatures = basketItems.mapNotNull { item ->
        item.geometrySummary?.center?.let { center ->
            ArchitectMapFeaturePoint(
                point = center,
                itemId = item.itemId,
            )
        }
    }
    // This differs from effectiveBasketPoints: these are the basket circles and camera points,
    // while effectiveBasketPoints only feeds the fallback route.
    val orderedBasketPoints = orderedBasketFeatures.map { it.point }.ifEmpty { basketPoints }

    // Usable variants take precedence, and the single blue route is drawn only when there are
    // none. Both branches need ROUTE_VARIANTS to be visible.
    if (hasRouteVariants && TripArchitectMapLayer.ROUTE_VARIANTS in visibleLayers) {
        // If selectedRouteVariantId matches no usable variant, every line is drawn in the inactive
        // style. sortedBy on a Boolean is stable, so the inactive variants keep their input order.
        val activeVariantId = selectedRouteVariantId ?: routeVariants.firstOrNull { it.points.size >= 2 }?.variantId
        routeVariants
            .filter { it.points.size >= 2 }
            // The active variant is added last so it is drawn above the others.
            .sortedBy { it.variantId == activeVariantId }
            .forEachIndexed { index, variant ->
                val isActive = variant.variantId == activeVariantId
                // Ids use the position after sorting, not the variant id. The "architect-" prefix
                // lets the next call remove them.
                val sourceId = "architect-route-variant-source-$index"
                val layerId = "architect-route-variant-layer-$index"
                val renderedPoints = MapProcessing.renderTrackForMap(
                    variant.points,
                    TRIP_ARCHITECT_ROUTE_RENDER_POINT_LIMIT,
                )
                style.addSource(GeoJsonSource(sourceId, buildArchitectLineGeoJson(renderedPoints)))
                style.addLayer(
                    LineLayer(layerId, sourceId).withProperties(
                        PropertyFactory.lineColor(Color.parseColor(routeVariantDisplayColorHex(variant.variantId))),
                        PropertyFactory.lineWidth(if (isActive) 6f else 3.2f),
                        PropertyFactory.lineOpacity(if (isActive) 0.96f else 0.46f),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"),
                    )
                )
            }
    } else if (blueRoutePoints.size >= 2 && TripArchitectMapLayer.ROUTE_VARIANTS in visibleLayers) {
        // This fixed blue is the same value as the first palette entry.
        val renderedPoints = MapProcessing.renderTrackForMap(blueRoutePoints, TRIP_ARCHITECT_ROUTE_RENDER_POINT_LIMIT)
        style.addSource(GeoJsonSource("architect-route-source", buildArchitectLineGeoJson(renderedPoints)))
        style.addLayer(
            LineLayer("architect-route-layer", "architect-route-source")
                .withProperties(
                    PropertyFactory.lineColor(Color.parseColor("#146EF5")),
                    PropertyFactory.lineWidth(4.5f),
                    PropertyFactory.lineOpacity(0.86f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                )
        )
    }

    // Basket circles appear when any of these three layers is visible. WALK_ZONES has no other
    // effect in this function.
    val extraPoiLayersEnabled = TripArchitectMapLayer.POI in visibleLayers ||
        TripArchitectMapLayer.STOPS in visibleLayers ||
        TripArchitectMapLayer.WALK_ZONES in visibleLayers

    if (suggestionPoints.isNotEmpty() && TripArchitectMapLayer.POI in visibleLayers) {
        style.addSource(GeoJsonSource("architect-suggestion-source", buildArchitectPointsGeoJson(suggestionPoints)))
        style.addLayer(
            CircleLayer("architect-suggestion-layer", "architect-suggestion-source")
                .withProperties(
                    PropertyFactory.circleRadius(4.8f),
                    PropertyFactory.circleColor(Color.parseColor("#35B36A")),
                    PropertyFactory.circleStrokeWidth(1.6f),
                    PropertyFactory.circleStrokeColor(Color.parseColor("#FFFFFF")),
                    PropertyFactory.circleOpacity(0.9f),
                )
        )
    }

    // The gate checks basketPoints, not basketItems, so basket features with centres are not drawn
    // when basketPoints is empty.
    if (basketPoints.isNotEmpty() && extraPoiLayersEnabled) {
        style.addSource(
            GeoJsonSource(
                "architect-basket-source",
                if (orderedBasketFeatures.isNotEmpty()) {
                    buildArchitectFeaturePointsGeoJson(orderedBasketFeatures)
                } else {
                    buildArchitectPointsGeoJson(orderedBasketPoints)
                },
            )
        )
        style.addLayer(
            CircleLayer("architect-basket-layer", "architect-basket-source")
                .withProperties(
                    PropertyFactory.circleRadius(6.5f),
                    PropertyFactory.circleColor(Color.parseColor("#FF8A00")),
                    PropertyFactory.circleStrokeWidth(2f),
                    PropertyFactory.circleStrokeColor(Color.parseColor("#FFFFFF")),
                )
        )
    }

    // Start and destination are added after the basket so they draw above it.
    if (TripArchitectMapLayer.STOPS in visibleLayers && startPoint != null) {
        addArchitectPointLayer(style, "architect-start-source", "architect-start-layer", startPoint, "#00A6FB", 8.5f)
    }
    if (TripArchitectMapLayer.STOPS in visibleLayers && destinationPoint != null) {
        addArchitectPointLayer(style, "architect-destination-source", "architect-destination-layer", destinationPoint, "#E91E63", 8.5f)
    }

    // Camera points come from the visible layers only.
    if (fitCamera) {
        // renderTrackForMap runs again here instead of reusing the drawn lists. With variants,
        // every usable variant is included, not just the active one.
        val cameraRoutePoints = if (TripArchitectMapLayer.ROUTE_VARIANTS !in visibleLayers) {
            emptyList()
        } else if (hasRouteVariants) {
            routeVariants
                .filter { it.points.size >= 2 }
                .flatMap { variant ->
                    MapProcessing.renderTrackForMap(variant.points, TRIP_ARCHITECT_ROUTE_RENDER_POINT_LIMIT)
                }
        } else {
            MapProcessing.renderTrackForMap(blueRoutePoints, TRIP_ARCHITECT_ROUTE_RENDER_POINT_LIMIT)
        }
        fitTripArchitectCamera(
            map = map,
            points = buildList {
                addAll(cameraRoutePoints)
                if (basketPoints.isNotEmpty() && extraPoiLayersEnabled) addAll(orderedBasketPoints)
                if (TripArchitectMapLayer.POI in visibleLayers) addAll(suggestionPoints)
                if (TripArchitectMapLayer.STOPS in visibleLayers) {
                    startPoint?.let(::add)
                    destinationPoint?.let(::add)
                }
            }.distinct(),
        )
    }
}

fun routeVariantDisplayColorHex(variantId: String): String {
    // Stable string hash kept non-negative so it can index the palette.
    val index = variantId.fold(0) { acc, char -> (acc * 31) + char.code and 0x7fffffff }
    // Example: for "ab", 'a' gives 97, then 97*31+98 = 3105, and 3105 % 5 = 0 selects "#146EF5".
    return routeVariantPalette[index % routeVariantPalette.size]
}

fun routeVariantDisplayColor(variantId: String): ComposeColor {
    // Goes through the same hex lookup, so Compose chips and map lines use the same colour for a
    // given id.
    return ComposeColor(Color.parseColor(routeVariantDisplayColorHex(variantId)))
}

/**
 * color must be a string that Color.parseColor accepts, otherwise it throws
 * IllegalArgumentException before the layer is added.
 */
fun addArchitectPointLayer(
    style: Style,
    sourceId: String,
    layerId: String,
    point: GeoPoint,
    color: String,
    radius: Float,
) {
    style.addSource(GeoJsonSource(sourceId, buildArchitectPointGeoJson(point)))
    style.addLayer(
        CircleLayer(layerId, sourceId)
            .withProperties(
                PropertyFactory.circleRadius(radius),
                PropertyFactory.circleColor(Color.parseColor(color)),
                PropertyFactory.circleStrokeWidth(2.5f),
                PropertyFactory.circleStrokeColor(Color.parseColor("#FFFFFF")),
            )
    )
}

fun fitTripArchitectCamera(
    map: MapLibreMap,
    points: List<GeoPoint>,
) {
    // With nothing to show, the camera eases over 500 ms to a fixed view at zoom 6.
    if (points.isEmpty()) {
        map.easeCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.2, 23.9), 6.0), 500)
        return
    }

    if (points.distinct().size == 1) {
        // A single distinct point cannot form bounds, so a fixed zoom of 12 is used.
        map.easeCamera(CameraUpdateFactory.newLatLngZoom(LatLng(points[0].lat, points[0].lon), 12.0), 500)
        return
    }

    val boundsBuilder = LatLngBounds.Builder().apply {
        points.forEach { include(LatLng(it.lat, it.lon)) }
    }
    try {
        val bounds: LatLngBounds = boundsBuilder.build()
        // Bounds with zero extent cannot be fitted with padding, so they fall back to centring at
        // zoom 12.
        if (bounds.northEast == bounds.southWest) {
            map.easeCamera(CameraUpdateFactory.newLatLngZoom(bounds.center, 12.0), 500)
        } else {
            // 76 px of padding is applied on each side. Any exception from building or applying
            // the bounds leaves the camera where it was.
            map.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 76), 500)
        }
    } catch (_: Exception) {
    }
}

/**
 * GeoJSON expects longitude before latitude. Locale.US keeps the decimal point, because a comma
 * decimal separator would break the JSON array. An empty list gives an empty coordinates array.
 */
fun buildArchitectLineGeoJson(points: List<GeoPoint>): String {
    val coordinatesJson = points.joinToString(",") {
        "[${String.format(Locale.US, "%.8f", it.lon)},${String.format(Locale.US, "%.8f", it.lat)}]"
    }
    return """{"type":"Feature","geometry":{"type":"LineString","coordinates":[$coordinatesJson]},"properties":{}}"""
}

fun buildArchitectPointGeoJson(point: GeoPoint): String {
    val coordinatesJson = "[${String.format(Locale.US, "%.8f", point.lon)},${String.format(Locale.US, "%.8f", point.lat)}]"
    return """{"type":"Feature","geometry":{"type":"Point","coordinates":$coordinatesJson},"properties":{}}"""
}

fun buildArchitectPointsGeoJson(points: List<GeoPoint>): String {
    // The index property is 1-based: the first point gets "index":1.
    val featuresJson = points.mapIndexed { index, point ->
        val coordinatesJson = "[${String.format(Locale.US, "%.8f", point.lon)},${String.format(Locale.US, "%.8f", point.lat)}]"
        """{"type":"Feature","geometry":{"type":"Point","coordinates":$coordinatesJson},"properties":{"index":${index + 1}}}"""
    }.joinToString(",")
    return """{"type":"FeatureCollection","features":[$featuresJson]}"""
}

private fun buildArchitectFeaturePointsGeoJson(points: List<ArchitectMapFeaturePoint>): String {
    val featuresJson = points.joinToString(",") { feature ->
        val coordinatesJson = "[${String.format(Locale.US, "%.8f", feature.point.lon)},${String.format(Locale.US, "%.8f", feature.point.lat)}]"
        // itemId is placed inside a quoted JSON string, so quotes and backslashes must be escaped
        // first.
        val itemId = feature.itemId.escapeArchitectJson()
        """{"type":"Feature","geometry":{"type":"Point","coordinates":$coordinatesJson},"properties":{"itemId":"$itemId"}}"""
    }
    return """{"type":"FeatureCollection","features":[$featuresJson]}"""
}

private fun String.escapeArchitectJson(): String {
    // Backslashes are replaced first, so the backslashes added before quotes are not doubled
    // again.
    return this
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
}

/**
 * Joins leg shapes into one polyline. A leg with fewer than two shape points falls back to its
 * from and to points.
 */
fun CandidatePlan.routePreviewPoints(): List<GeoPoint> {
    return buildList {
        legs.forEach { leg ->
            val shape = leg.shapePoints.takeIf { it.size >= 2 } ?: listOf(leg.from, leg.to)
            if (isEmpty()) {
                addAll(shape)
            } else {
                // The joint is added only when it differs from the previous end. drop(1) then
                // skips it either way, so legs A→B and B→C give A, B, C.
                if (last() != shape.first()) add(shape.first())
                addAll(shape.drop(1))
            }
        }
    }.dedupeAdjacentRoutePoints()
}

fun formatDistance(distanceMeters: Double): String {
    // Delegates to formatUserDistance, so distance formatting rules live only there.
    return formatUserDistance(distanceMeters)
}

fun GeoPoint.asCompactCoordinate(): String {
    // Latitude comes first with five decimals, so lat 1.5 and lon 2.25 give "1.50000, 2.25000",
    // the reverse of GeoJSON order.
    return String.format(Locale.US, "%.5f, %.5f", lat, lon)
}
