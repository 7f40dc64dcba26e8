/*
 * Converts between stored basket rows and TripBasketItem, and builds basket items from a local
 * trip, a feed trip summary, a full feed trip, a range of a feed trip's route and a single POI of
 * that trip. Each builder passes its points through toBasketGeometrySummary, which reduces a point
 * list to a thinned sample plus its start, end, center and length. Enum names are parsed with
 * runCatching and fall back to a default, so an unknown name in a row does not fail the read. Item
 * ids carry a prefix per source, such as local-trip- or feed-segment-.
 */
package com.example.tripforfun

/*
 * Basket rows to domain items and back, and the basket items made from local trips, feed trips,
 * their segments and their POIs.
 */

private const val BASKET_GEOMETRY_SAMPLE_POINTS = 64

/** The usage mode comes from the session link, not from the item row. */
fun BuilderSessionBasketItemRecord.toDomain(): TripBasketItem = TripBasketItem(
    itemId = item.itemId,
    sourceType = runCatching { TripBasketSourceType.valueOf(item.sourceType) }.getOrDefault(TripBasketSourceType.TRIP),
    sourceTripId = item.sourceTripId,
    sourceSegmentId = item.sourceSegmentId,
    sourcePoiIds = basketStringListFromJson(item.sourcePoiIdsJson),
    displayMode = runCatching { DisplayMode.valueOf(item.displayMode) }.getOrDefault(DisplayMode.FULL_TRACK),
    usageMode = runCatching { BasketItemUsageMode.valueOf(usageMode) }.getOrDefault(BasketItemUsageMode.TRACK_AND_POI),
    geometrySummary = basketGeometryFromJson(item.geometrySummaryJson),
    metadataSummary = basketMetadataFromJson(item.metadataSummaryJson),
    savedAt = item.savedAt,
)

/**
 * sourceId takes the most specific id present: the first POI id, else the segment id, else the
 * trip id, which may itself be null. The caller chooses dedupeKey, and usageMode is not passed
 * here.
 */
fun TripBasketItem.toEntity(dedupeKey: String): BuilderBasketItemEntity = BuilderBasketItemEntity(
    itemId = itemId,
    sourceType = sourceType.name,
    sourceId = sourcePoiIds.firstOrNull() ?: sourceSegmentId ?: sourceTripId,
    sourceTripId = sourceTripId,
    sourceSegmentId = sourceSegmentId,
    sourcePoiIdsJson = sourcePoiIds.toBasketStringListJson(),
    title = metadataSummary.title,
    subtitle = metadataSummary.subtitle,
    displayMode = displayMode.name,
    geometrySummaryJson = geometrySummary.toBasketGeometryJson(),
    metadataSummaryJson = metadataSummary.toBasketMetadataJson(),
    savedAt = savedAt,
    dedupeKey = dedupeKey,
)

/** Start, end, the middle point as center, evenly sampled points and the length along the points. */
internal fun List<GeoPoint>.toBasketGeometrySummary(): GeometrySummary? {
    // A list with no points gives no summary at all. The check also keeps first(), last() and
    // it.last() below from throwing.
    if (isEmpty()) return null
    // Integer division sets the stride. Lists of 127 points or fewer give step 1 and keep every
    // point, so the sample can approach twice the constant. A list of 200 points gives step 3 and
    // keeps indexes 0, 3, …, 198.
    val step = maxOf(1, size / BASKET_GEOMETRY_SAMPLE_POINTS)
    // The final point is appended when the stride skips it, so the sample ends at the true end.
    // With 200 points, index 199 follows 198, giving 68 samples.
    val samples = filterIndexed { index, _ -> index % step == 0 }.let { if (it.last() != last()) it + last() else it }
    // center is the middle element by index, not a geometric midpoint. distanceMeters sums
    // haversine legs over all original points, not the samples, so a single point gives 0.
    return GeometrySummary(
        start = first(),
        end = last(),
        center = this[size / 2],
        samplePoints = samples,
        pointCount = size,
        distanceMeters = zipWithNext { a, b -> MapProcessing.haversineDistance(a.lat, a.lon, b.lat, b.lon) }.sum(),
    )
}

/**
 * Unknown type names become null instead of throwing, which leaves the summary's tripType empty.
 */
private fun tripTypeOrNull(value: String): TripType? = runCatching { TripType.valueOf(value) }.getOrNull()

/**
 * POI ids prefer the remote id and fall back to the local id as text. The geometry uses the
 * recorded track, and only when the track is empty the POI positions, so a trip with POIs alone
 * still gets a summary. The subtitle is a count such as "3 POI", or null when there are no POIs.
 */
fun Trip.toBasketItem(points: List<TrackPoint>, pois: List<POI>, now: Long): TripBasketItem = TripBasketItem(
    itemId = "local-trip-$tripId",
    sourceType = TripBasketSourceType.TRIP,
    sourceTripId = tripId,
    sourcePoiIds = pois.map { it.remoteId ?: it.poiId.toString() },
    displayMode = runCatching { DisplayMode.valueOf(displayMode) }.getOrDefault(DisplayMode.FULL_TRACK),
    geometrySummary = (points.map { GeoPoint(it.lat, it.lon, it.timestamp) }
        .ifEmpty { pois.map { GeoPoint(it.lat, it.lon, it.timestamp) } }).toBasketGeometrySummary(),
    metadataSummary = BuilderMetadataSummary(
        title = title,
        subtitle = pois.size.takeIf { it > 0 }?.let { "$it POI" },
        tripType = tripTypeOrNull(tripType),
        coverPhotoUri = coverPhotoUri,
    ),
    savedAt = now,
)

/**
 * POIs without an id are dropped from sourcePoiIds but still feed the fallback geometry. No
 * displayMode is given, so the constructor's default applies.
 */
fun RemoteTripSummary.toBasketItem(now: Long): TripBasketItem = TripBasketItem(
    itemId = "feed-trip-$id",
    sourceType = TripBasketSourceType.TRIP,
    sourceTripId = id,
    sourcePoiIds = previewPois.mapNotNull { it.id },
    geometrySummary = (trackPreview.map { GeoPoint(it.lat, it.lon, it.timestamp) }
        .ifEmpty { previewPois.map { GeoPoint(it.lat, it.lon, it.timestamp) } }).toBasketGeometrySummary(),
    metadataSummary = BuilderMetadataSummary(
        title = title,
        subtitle = author?.displayName ?: username,
        tripType = tripTypeOrNull(tripType),
        coverPhotoUri = previewImageUrl,
    ),
    savedAt = now,
)

/**
 * The geometry comes from renderableTrackPoints, the same route the segment builder indexes into,
 * and has no POI fallback.
 */
fun RemoteTrip.toBasketItem(now: Long): TripBasketItem = TripBasketItem(
    itemId = "feed-trip-${id.orEmpty()}",
    sourceType = TripBasketSourceType.TRIP,
    sourceTripId = id,
    sourcePoiIds = pois.mapNotNull { it.id },
    displayMode = runCatching { DisplayMode.valueOf(displayMode) }.getOrDefault(DisplayMode.FULL_TRACK),
    geometrySummary = renderableTrackPoints().toBasketGeometrySummary(),
    metadataSummary = BuilderMetadataSummary(
        title = title,
        subtitle = author?.displayName ?: username,
        tripType = tripTypeOrNull(tripType),
        coverPhotoUri = coverPhotoUri,
    ),
    savedAt = now,
)

/**
 * The indexes are those of the trip's renderable route (its geometry, else its raw track), as the feed detail shows
 * it; they are clamped to it, so a reversed or too long range still gives a segment.
 */
fun RemoteTrip.toSegmentBasketItem(startIndex: Int, endIndex: Int, now: Long): TripBasketItem {
    val routePoints = renderableTrackPoints()
    // The bounds are ordered first and then clamped into 0..size-1. For example, (50, 10) on a
    // 30-point route gives from 10 and to 29. On an empty route the upper bound is coerced to 0,
    // so both become 0.
    val from = minOf(startIndex, endIndex).coerceIn(0, (routePoints.size - 1).coerceAtLeast(0))
    val to = maxOf(startIndex, endIndex).coerceIn(0, (routePoints.size - 1).coerceAtLeast(0))
    // The id encodes the clamped range, so ranges that differ only beyond the route end produce
    // the same segment and item ids.
    val segmentId = "${id.orEmpty()}:$from-$to"
    // The sublist includes the end point: 10..29 takes 20 points. An empty route gives an empty
    // sublist and therefore a null geometry. Segments are TRACK_ONLY and carry no POI ids.
    return TripBasketItem(
        itemId = "feed-segment-$segmentId",
        sourceType = TripBasketSourceType.SEGMENT,
        sourceTripId = id,
        sourceSegmentId = segmentId,
        usageMode = BasketItemUsageMode.TRACK_ONLY,
        geometrySummary = routePoints.subList(from, (to + 1).coerceAtMost(routePoints.size)).toBasketGeometrySummary(),
        metadataSummary = BuilderMetadataSummary(title = title, subtitle = author?.displayName ?: username, tripType = tripTypeOrNull(tripType)),
        savedAt = now,
    )
}

fun RemoteTrip.toPoiBasketItem(poi: PoiPoint, now: Long): TripBasketItem {
    // Without a remote id, the POI is keyed by its coordinates. Two POIs at the same position then
    // share an item id.
    val poiId = poi.remoteId ?: "${poi.lat},${poi.lon}"
    val point = GeoPoint(poi.lat, poi.lon, poi.timestamp)
    // The one-point geometry has start, end and center at this point and a distance of 0. The
    // title falls back to the POI type, and the trip's title becomes the subtitle.
    return TripBasketItem(
        itemId = "feed-poi-$poiId",
        sourceType = TripBasketSourceType.POI,
        sourceTripId = id,
        sourcePoiIds = listOf(poiId),
        displayMode = DisplayMode.POI_ONLY,
        usageMode = BasketItemUsageMode.POI_ONLY,
        geometrySummary = listOf(point).toBasketGeometrySummary(),
        metadataSummary = BuilderMetadataSummary(title = poi.title ?: poi.type, subtitle = title, coverPhotoUri = poi.photoUri, tags = listOf(poi.type)),
        savedAt = now,
    )
}
