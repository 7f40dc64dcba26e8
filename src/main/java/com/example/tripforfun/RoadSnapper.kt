/*
 * Snaps a recorded trip onto the road network by sending its track to an OSRM match endpoint under
 * the configured base URL. snapTripToRoad passes the trip through TripEditor.cleanupGpsSpikes,
 * cuts the track into chunks at time, distance or speed jumps and at a size limit, thins each
 * chunk to at most 180 points, and sends each chunk as a polyline6 shape with per-point timestamps
 * and search radiuses. Each chunk's matched geometry is re-timed across that chunk's recorded time
 * span in proportion to distance, and then the chunks are joined. Routing profiles are tried in a
 * per-trip-type order, and the first profile under which every chunk matches wins. Every failure
 * is a TripForFunProblemException with a problem code, returned inside a Result.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object RoadSnapper {
    /**
     * Cancellation is rethrown, but every other failure comes back as Result.failure. On success
     * the input trip, not the cleaned one, is copied, so only its times and track points change.
     */
    suspend fun snapTripToRoad(
        trip: TripInfo,
        tripType: TripType,
        client: HttpClient = SharedHttpClientProvider.client
    ): Result<TripInfo> {
        if (trip.trackPoints.size < 2) {
            return Result.failure(
                roadSnapProblemException(
                    code = "ROAD_SNAP_TOO_FEW_POINTS",
                    title = "Road snap input has too few points.",
                    detail = "Snap to road requires at least two track points.",
                    details = mapOf("trackPointCount" to trip.trackPoints.size.toString())
                )
            )
        }
        val cleanedTrip = TripEditor.cleanupGpsSpikes(
            trip = trip,
            tripType = tripType
        ).trip
        // Cleanup can drop points, so the two-point minimum is checked a second time.
        if (cleanedTrip.trackPoints.size < 2) {
            return Result.failure(
                roadSnapProblemException(
                    code = "ROAD_SNAP_INPUT_INVALID",
                    title = "Road snap input is invalid after cleanup.",
                    detail = "GPS cleanup left too few points for snap to road.",
                    details = mapOf("trackPointCount" to cleanedTrip.trackPoints.size.toString())
                )
            )
        }
        val chunks = splitTrackForMatching(
            trackPoints = cleanedTrip.trackPoints,
            tripType = tripType
        )
        if (chunks.isEmpty()) {
            return Result.failure(
                roadSnapProblemException(
                    code = "ROAD_SNAP_INPUT_INVALID",
                    title = "Road snap input could not be segmented.",
                    detail = "Track segmentation left no valid chunks for snap to road.",
                    details = mapOf("trackPointCount" to cleanedTrip.trackPoints.size.toString())
                )
            )
        }
        // Holds the failure of the most recently tried profile; failures from earlier profiles are
        // overwritten.
        var lastError: Throwable? = null
        for (profile in candidateProfilesFor(tripType)) {
            try {
                // Chunks are matched one after another, and any chunk that throws abandons the
                // whole profile, so a profile's partial results are never mixed with another
                // profile's.
                val snappedChunks = chunks.map { chunk ->
                    val preparedPoints = prepareTrackForMatching(chunk)
                    val snappedPoints = matchChunk(
                        client = client,
                        profile = profile,
                        points = preparedPoints,
                        tripType = tripType
                    )
                    // The time span comes from the unthinned chunk's first and last points, so
                    // thinning in prepareTrackForMatching does not shorten it.
                    val timestampedPoints = reTimestamp(
                        matchedPoints = snappedPoints,
                        startTime = chunk.first().timestamp,
                        endTime = chunk.last().timestamp
                    )
                    timestampedPoints
                }
                val finalizedPoints = mergeMatchedChunks(snappedChunks)
                if (finalizedPoints.size < 2) {
                    throw roadSnapProblemException(
                        code = "ROAD_SNAP_EMPTY_RESULT",
                        title = "Road snap result is empty.",
                        detail = "Snap to road returned too few snapped points.",
                        details = mapOf("profile" to profile, "chunkCount" to chunks.size.toString())
                    )
                }
                return Result.success(
                    trip.copy(
                        startTime = finalizedPoints.first().timestamp,
                        endTime = finalizedPoints.last().timestamp,
                        trackPoints = finalizedPoints
                    )
                )
            } catch (error: CancellationException) {
                // Coroutine cancellation must escape the loop; otherwise the next catch would
                // record it as a profile failure and try the next profile.
                throw error
            } catch (error: Exception) {
                // Throws if the coroutine was cancelled while the request failed in some other
                // way, so a cancelled call stops instead of moving on to the next profile.
                currentCoroutineContext().ensureActive()
                lastError = error
            }
        }
        // The fallback error applies only when no profile ran at all.
        return Result.failure(
            lastError ?: roadSnapProblemException(
                code = "ROAD_SNAP_FAILED",
                title = "Road snap failed.",
                detail = "Snap to road failed before a provider result was available.",
                retryable = true
            )
        )
    }

    /**
     * The first profile is the preferred match and later ones are fallbacks; BY_CAR gets a single
     * attempt.
     */
    private fun candidateProfilesFor(tripType: TripType): List<String> {
        return when (tripType) {
            TripType.HIKING -> listOf("foot", "bike", "driving")
            TripType.BY_BIKE -> listOf("bike", "foot", "driving")
            TripType.OFF_ROAD -> listOf("driving", "bike")
            TripType.BY_CAR -> listOf("driving")
            TripType.NONE -> listOf("driving", "foot")
        }
    }

    /**
     * A chunk with fewer than two points is returned as recorded, without a request; this is how
     * one-point pieces from splitTrackForMatching pass through.
     */
    private suspend fun matchChunk(
        client: HttpClient,
        profile: String,
        points: List<GeoPoint>,
        tripType: TripType
    ): List<GeoPoint> {
        if (points.size < 2) {
            return points
        }
        val encodedShape = encodePolyline6(points)
        val timestamps = buildMatchTimestamps(points)
        // One radius per coordinate, joined by ';', so the list has as many entries as the shape
        // has points.
        val radiuses = List(points.size) { matchingRadiusMeters(tripType).toString() }.joinToString(";")
        val url = buildString {
            // The OSRM host is the app's base-URL setting.
            append(TripForFunRuntimeConfig.apiBaseUrl.trim().trimEnd('/'))
            append("/match/v1/")
            append(profile)
            append("/")
            append("polyline6(")
            // Polyline characters fall in the range 63 to 126, which includes '?', '\\', '`', '{',
            // '|', '}' and '^', so the shape is encoded before it goes into the URL path.
            append(encodedShape.encodeURLPathPart())
            append(")")
            append("?overview=full")
            append("&geometries=geojson")
            append("&tidy=true")
            // gaps=split lets the service return several matchings for one chunk, which is why the
            // geometry below is gathered over all matchings.
            append("&gaps=split")
            append("&timestamps=")
            append(timestamps)
            append("&radiuses=")
            append(radiuses)
        }
        val response = client.get(url) {
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.UserAgent, "TripForFun")
        }
        val statusCode = response.status.value
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // Only 408, 429 and 5xx statuses are marked retryable; other statuses, such as 400 or
            // 404, are not.
            throw roadSnapProblemException(
                code = "OSRM_HTTP_ERROR",
                title = "OSRM snap to road HTTP error.",
                detail = "OSRM returned a non-success HTTP status.",
                source = "osrm",
                retryable = statusCode == 408 || statusCode == 429 || statusCode >= 500,
                status = statusCode,
                details = mapOf("profile" to profile)
            )
        }
        val responseBody = osrmJson.decodeFromString(
            OsrmMatchResponse.serializer(),
            body
        )
        // A 2xx reply can still be a rejection, and the service's own code and message are passed
        // on in the details.
        if (responseBody.code != "Ok") {
            val details = mutableMapOf(
                "profile" to profile,
                "providerCode" to responseBody.code
            )
            responseBody.message?.takeIf { it.isNotBlank() }?.let {
                details["providerMessage"] = it
            }
            throw roadSnapProblemException(
                code = "OSRM_MATCH_REJECTED",
                title = "OSRM snap to road rejected the match.",
                detail = "OSRM returned a non-Ok match response.",
                source = "osrm",
                details = details
            )
        }
        // Coordinates arrive as [lon, lat]; consecutive duplicate positions are dropped.
        val matchedPoints = responseBody.matchings
            .flatMap { matching ->
                matching.geometry?.coordinates.orEmpty().mapNotNull { pair ->
                    val lon = pair.getOrNull(0)
                    val lat = pair.getOrNull(1)
                    // A coordinate array with fewer than two numbers is skipped instead of failing
                    // the whole match.
                    if (lon == null || lat == null) null else GeoPoint(lat = lat, lon = lon)
                }
            }
            .fold(mutableListOf<GeoPoint>()) { acc, point ->
                val last = acc.lastOrNull()
                // Only a point that exactly repeats the one before it is dropped; a return to an
                // earlier position later in the path is kept.
                if (last == null || last.lat != point.lat || last.lon != point.lon) {
                    acc += point
                }
                acc
            }
        if (matchedPoints.size < 2) {
            throw roadSnapProblemException(
                code = "OSRM_MATCH_EMPTY_GEOMETRY",
                title = "OSRM snap to road returned empty geometry.",
                detail = "OSRM did not return enough snapped geometry points.",
                source = "osrm",
                details = mapOf("profile" to profile)
            )
        }
        // The best confidence across matchings counts, and a missing confidence counts as 0.0.
        val confidence = responseBody.matchings
            .mapNotNull { it.confidence }
            .maxOrNull()
            ?: 0.0
        // Chunks of six points or fewer are accepted at any confidence. For example, confidence
        // 0.15 on a 10-point chunk is rejected and reported as confidencePercent "15".
        if (confidence in 0.0..0.18 && points.size > 6) {
            throw roadSnapProblemException(
                code = "OSRM_MATCH_LOW_CONFIDENCE",
                title = "OSRM snap to road confidence is too low.",
                detail = "OSRM returned a low-confidence match for the track.",
                source = "osrm",
                details = mapOf(
                    "profile" to profile,
                    "confidencePercent" to (100.0 * confidence).toInt().toString()
                )
            )
        }
        return matchedPoints
    }

    /**
     * Thins a long chunk to at most maxPoints evenly spaced samples; the first point is always
     * kept, and shorter chunks are returned unchanged.
     */
    private fun prepareTrackForMatching(
        points: List<GeoPoint>,
        maxPoints: Int = 180
    ): List<GeoPoint> {
        if (points.size <= maxPoints) {
            return points
        }
        // When points.size exceeds maxPoints, step is above 1, so sample indexes never repeat. For
        // example, 361 points give step 360/179 ≈ 2.011, and samples 1 and 2 map to indexes 2 and
        // 4.
        val step = (points.size - 1).toDouble() / (maxPoints - 1).toDouble()
        return buildList(maxPoints) {
            for (index in 0 until maxPoints) {
                val pointIndex = minOf((index * step).toInt(), points.lastIndex)
                add(points[pointIndex])
            }
        }.distinctBy { Triple(it.lat, it.lon, it.timestamp) }
    }

    /**
     * Each chunk keeps the original point order, and the chunks together cover every input point.
     */
    private fun splitTrackForMatching(
        trackPoints: List<GeoPoint>,
        tripType: TripType,
        maxChunkPoints: Int = 120
    ): List<List<GeoPoint>> {
        if (trackPoints.size < 2) {
            return emptyList()
        }
        val chunks = mutableListOf<List<GeoPoint>>()
        var currentChunk = mutableListOf(trackPoints.first())
        for (index in 1 until trackPoints.size) {
            val previousPoint = trackPoints[index - 1]
            val currentPoint = trackPoints[index]
            val shouldSplit = shouldSplitBeforePoint(
                previous = previousPoint,
                current = currentPoint,
                tripType = tripType
            )
            // Measured before the split test, but a split takes precedence and starts a fresh
            // chunk with just the current point.
            val chunkSizeLimitReached = currentChunk.size >= maxChunkPoints
            if (shouldSplit) {
                // A one-point piece is kept too: matching passes it through as recorded.
                chunks += currentChunk.toList()
                currentChunk = mutableListOf(currentPoint)
                continue
            }
            if (chunkSizeLimitReached) {
                if (currentChunk.size >= 2) {
                    chunks += currentChunk.toList()
                }
                // A chunk cut for size starts again from the previous point, so adjacent chunks
                // share a boundary point and the snapped path stays continuous across the cut.
                currentChunk = mutableListOf(previousPoint, currentPoint)
                continue
            }
            currentChunk += currentPoint
        }
        if (currentChunk.isNotEmpty()) {
            chunks += currentChunk.toList()
        }
        return chunks
    }

    private fun shouldSplitBeforePoint(
        previous: GeoPoint,
        current: GeoPoint,
        tripType: TripType
    ): Boolean {
        // A zero or backward time step counts as 1 ms, which avoids dividing by zero and turns any
        // movement into a huge speed that forces a split. For example, 30 m in 1 ms is 108,000
        // km/h.
        val deltaMillis = (current.timestamp - previous.timestamp).coerceAtLeast(1L)
        val distanceMeters = MapProcessing.haversineDistance(
            previous.lat,
            previous.lon,
            current.lat,
            current.lon
        )
        // For example, 100 m in 10 s gives 0.1 / (10000 / 3600000) = 36 km/h, which is above the
        // hiking limit of 22 and causes a split.
        val speedKmh = (distanceMeters / 1000.0) / (deltaMillis / 3_600_000.0)
        return deltaMillis > matchingSplitGapMs(tripType) ||
            distanceMeters > matchingSplitDistanceMeters(tripType) ||
            speedKmh > matchingSplitSpeedKmh(tripType)
    }

    // Keeps the emitted seconds strictly increasing.
    private fun buildMatchTimestamps(points: List<GeoPoint>): String {
        // Starting from Long.MIN_VALUE means the first point always keeps its own seconds.
        var previousSeconds = Long.MIN_VALUE
        return points.joinToString(";") { point ->
            val seconds = (point.timestamp / 1000L).coerceAtLeast(0L)
            // Whole seconds can collide. For example, 1000, 1500 and 1900 ms all give 1 s and
            // become 1, 2 and 3; negative times are first clamped to 0.
            val monotonicSeconds = if (seconds <= previousSeconds) {
                previousSeconds + 1L
            } else {
                seconds
            }
            previousSeconds = monotonicSeconds
            monotonicSeconds.toString()
        }
    }

    /**
     * Joins the chunks in order, dropping a point only when its position and timestamp both equal
     * the previous kept point, as happens when a shared boundary point snaps identically in both
     * chunks.
     */
    private fun mergeMatchedChunks(chunks: List<List<GeoPoint>>): List<GeoPoint> {
        return buildList {
            chunks.forEach { chunk ->
                chunk.forEach { point ->
                    val last = lastOrNull()
                    if (last == null ||
                        last.lat != point.lat ||
                        last.lon != point.lon ||
                        last.timestamp != point.timestamp
                    ) {
                        add(point)
                    }
                }
            }
        }
    }

    /**
     * Spreads the chunk's time span over the snapped points in proportion to the distance
     * travelled. For example, a 0 to 60000 ms span over legs of 100 m and 200 m gives timestamps
     * 0, 20000 and 60000.
     */
    private fun reTimestamp(
        matchedPoints: List<GeoPoint>,
        startTime: Long,
        endTime: Long
    ): List<GeoPoint> {
        // An empty list stays empty, and a single point gets the start time.
        if (matchedPoints.size <= 1) {
            return matchedPoints.map { it.copy(timestamp = startTime) }
        }
        val durationMillis = (endTime - startTime).coerceAtLeast(0L)
        // A zero or backward span still yields strictly increasing times by adding one millisecond
        // per index.
        if (durationMillis == 0L) {
            return matchedPoints.mapIndexed { index, point ->
                point.copy(timestamp = startTime + index.toLong())
            }
        }
        val cumulativeDistances = mutableListOf(0.0)
        var totalDistance = 0.0
        for (index in 1 until matchedPoints.size) {
            totalDistance += MapProcessing.haversineDistance(
                matchedPoints[index - 1].lat,
                matchedPoints[index - 1].lon,
                matchedPoints[index].lat,
                matchedPoints[index].lon
            )
            cumulativeDistances += totalDistance
        }
        // If the snapped points do not move, time is spread evenly by index instead of by
        // distance.
        if (totalDistance <= 0.0) {
            return matchedPoints.mapIndexed { index, point ->
                val ratio = index.toDouble() / matchedPoints.lastIndex.toDouble()
                point.copy(timestamp = startTime + (durationMillis * ratio).toLong())
            }
        }
        return matchedPoints.mapIndexed { index, point ->
            val ratio = cumulativeDistances[index] / totalDistance
            point.copy(timestamp = startTime + (durationMillis * ratio).toLong())
        }
    }

    /**
     * Coordinates are scaled by 1e6 and rounded, and each point is written as a delta from the
     * previous one, with the first point measured from (0, 0).
     */
    private fun encodePolyline6(points: List<GeoPoint>): String {
        val builder = StringBuilder()
        var previousLatitude = 0
        var previousLongitude = 0
        points.forEach { point ->
            val latitude = round(point.lat * 1_000_000.0).toInt()
            val longitude = round(point.lon * 1_000_000.0).toInt()
            encodeValue(latitude - previousLatitude, builder)
            encodeValue(longitude - previousLongitude, builder)
            previousLatitude = latitude
            previousLongitude = longitude
        }
        return builder.toString()
    }

    // Zigzag-encodes the value and writes it as 5-bit polyline characters.
    private fun encodeValue(value: Int, builder: StringBuilder) {
        // For example, 1 becomes 2 and -1 becomes -2, which inverts to 1, so small magnitudes of
        // either sign stay small.
        var encoded = value shl 1
        if (value < 0) {
            encoded = encoded.inv()
        }
        // Emits 5 bits at a time, lowest first, with 0x20 marking that more chunks follow, and
        // adds 63 to reach printable characters. For example, 40 zigzags to 80 and is written as
        // 111 then 65.
        while (encoded >= 0x20) {
            builder.append(((0x20 or (encoded and 0x1F)) + 63).toChar())
            encoded = encoded shr 5
        }
        builder.append((encoded + 63).toChar())
    }

    /**
     * The search radius in meters around each point, sent once per point in matchChunk.
     */
    private fun matchingRadiusMeters(tripType: TripType): Int {
        return when (tripType) {
            TripType.HIKING -> 18
            TripType.BY_BIKE -> 20
            TripType.OFF_ROAD -> 28
            TripType.BY_CAR -> 32
            TripType.NONE -> 20
        }
    }

    /**
     * Time gap in milliseconds above which the track is cut before a point.
     */
    private fun matchingSplitGapMs(tripType: TripType): Long {
        return when (tripType) {
            TripType.HIKING -> 35_000L
            TripType.BY_BIKE -> 40_000L
            TripType.OFF_ROAD -> 50_000L
            TripType.BY_CAR -> 60_000L
            TripType.NONE -> 45_000L
        }
    }

    /**
     * Jump in meters between consecutive points above which the track is cut.
     */
    private fun matchingSplitDistanceMeters(tripType: TripType): Double {
        return when (tripType) {
            TripType.HIKING -> 160.0
            TripType.BY_BIKE -> 250.0
            TripType.OFF_ROAD -> 420.0
            TripType.BY_CAR -> 700.0
            TripType.NONE -> 400.0
        }
    }

    /**
     * Implied speed in km/h above which the step is treated as a break in the track.
     */
    private fun matchingSplitSpeedKmh(tripType: TripType): Double {
        return when (tripType) {
            TripType.HIKING -> 22.0
            TripType.BY_BIKE -> 70.0
            TripType.OFF_ROAD -> 115.0
            TripType.BY_CAR -> 185.0
            TripType.NONE -> 110.0
        }
    }

    /**
     * Problems default to the road_snapper source, not retryable, with no HTTP status.
     */
    private fun roadSnapProblemException(
        code: String,
        title: String,
        detail: String,
        source: String = "road_snapper",
        retryable: Boolean = false,
        status: Int? = null,
        details: Map<String, String> = emptyMap(),
        cause: Throwable? = null
    ): TripForFunProblemException {
        return TripForFunProblemException(
            tripForFunProblem(
                code = code,
                source = source,
                title = title,
                detail = detail,
                retryable = retryable,
                status = status,
                details = details
            ),
            cause
        )
    }
}
