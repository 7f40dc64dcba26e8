// Stand-in for the app backend's planning endpoints (plan drafts and their jobs, routing, POI and corridor discovery,
// walk chains, geocoding), run on this machine for tests and the start command. Everything is computed from the
// request and from a small built-in gazetteer of named places: legs are straight or gently curved lines between the
// waypoints, distances are haversine sums and durations come from a speed per mode.
package com.example.tripforfun.standin

import com.example.tripforfun.CandidateScoreBreakdown
import com.example.tripforfun.DestinationSearchItemDto
import com.example.tripforfun.DestinationSearchPageDto
import com.example.tripforfun.GeoPoint
import com.example.tripforfun.JourneyStage
import com.example.tripforfun.MapProcessing
import com.example.tripforfun.OSMPOIDto
import com.example.tripforfun.POIDiscoveryPageDto
import com.example.tripforfun.PlanDraftCandidateDto
import com.example.tripforfun.PlanDraftDriveLegDto
import com.example.tripforfun.PlanDraftJobStateDto
import com.example.tripforfun.PlanDraftJobStatusDto
import com.example.tripforfun.PlanDraftRequestDto
import com.example.tripforfun.PlanDraftResponseDto
import com.example.tripforfun.PlanDraftResultSource
import com.example.tripforfun.PlannerMode
import com.example.tripforfun.PoiPoint
import com.example.tripforfun.RouteCalculationLegDto
import com.example.tripforfun.RouteCalculationRankingDto
import com.example.tripforfun.RouteCalculationRequestDto
import com.example.tripforfun.RouteCalculationResponseDto
import com.example.tripforfun.RouteCalculationVariantDto
import com.example.tripforfun.RouteCorridorPOIDiscoveryRequestDto
import com.example.tripforfun.StopZone
import com.example.tripforfun.WalkChain
import com.example.tripforfun.WalkChainDiscoveryRequestDto
import com.example.tripforfun.WalkChainDiscoveryResponseDto
import com.example.tripforfun.exactRoutePoints
import com.example.tripforfun.toRouteGeometryBundleDto
import java.text.Normalizer
import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

/** A named place the stand-in knows: towns for geocoding, landmarks for discovery. */
internal class StandInPlace(val key: String, val name: String, val placeType: String, val category: String, val lat: Double, val lon: Double) {
    val point get() = GeoPoint(lat, lon)
}

internal val standInGazetteer = listOf(
    StandInPlace("vilnius", "Vilnius", "city", "culture", 54.6872, 25.2797),
    StandInPlace("kaunas", "Kaunas", "city", "culture", 54.8985, 23.9036),
    StandInPlace("klaipeda", "Klaipėda", "city", "culture", 55.7033, 21.1443),
    StandInPlace("siauliai", "Šiauliai", "city", "culture", 55.9349, 23.3137),
    StandInPlace("trakai", "Trakai", "town", "culture", 54.6379, 24.9347),
    StandInPlace("druskininkai", "Druskininkai", "town", "nature", 54.0166, 23.9700),
    StandInPlace("palanga", "Palanga", "town", "water", 55.9175, 21.0686),
    StandInPlace("nida", "Nida", "village", "nature", 55.3039, 21.0059),
    StandInPlace("trakai-castle", "Trakai Island Castle", "castle", "culture", 54.6522, 24.9336),
    StandInPlace("galve", "Galvė Lake", "water", "water", 54.6470, 24.9410),
    StandInPlace("kernave", "Kernavė Mounds", "viewpoint", "nature", 54.8870, 24.8530),
    StandInPlace("rumsiskes", "Rumšiškės Open-Air Museum", "museum", "culture", 54.8660, 24.2050),
    StandInPlace("kaunas-castle", "Kaunas Castle", "castle", "culture", 54.8990, 23.8850),
    StandInPlace("parnidis", "Parnidis Dune", "viewpoint", "nature", 55.2960, 21.0090),
)

private val standInLandmarks get() = standInGazetteer.filter { it.placeType !in setOf("city", "town", "village") }

/** Metres per second for a routing costing or planner mode. */
internal fun speedMetersPerSecond(costing: String): Double = when (costing) {
    "pedestrian" -> 4.5 / 3.6
    "bicycle" -> 16.0 / 3.6
    else -> 70.0 / 3.6
}

internal fun distance(a: GeoPoint, b: GeoPoint) = MapProcessing.haversineDistance(a.lat, a.lon, b.lat, b.lon)

internal fun pathLength(points: List<GeoPoint>) = points.zipWithNext { a, b -> distance(a, b) }.sum()

private fun searchKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

/**
 * A leg from [from] to [to] bent sideways by [offset] times its length (0 = straight), sampled
 * along a quadratic curve.
 */
internal fun curvedLeg(from: GeoPoint, to: GeoPoint, offset: Double, samples: Int = 16): List<GeoPoint> {
    val midLat = (from.lat + to.lat) / 2
    val midLon = (from.lon + to.lon) / 2
    // Perpendicular of the leg in degrees; the bend is measured in the leg's own units.
    val controlLat = midLat - (to.lon - from.lon) * offset
    val controlLon = midLon + (to.lat - from.lat) * offset
    return (0..samples).map { step ->
        val t = step.toDouble() / samples
        val u = 1 - t
        GeoPoint(
            lat = u * u * from.lat + 2 * u * t * controlLat + t * t * to.lat,
            lon = u * u * from.lon + 2 * u * t * controlLon + t * t * to.lon,
        )
    }
}

/**
 * The sideways bends of the variants: the first is straight, the others alternate sides with
 * growing bends. A reroll token shifts every bend, so each reroll gives other variants.
 */
internal fun variantOffsets(count: Int, rerollToken: String?): List<Double> {
    val shift = rerollToken?.let { (abs(it.hashCode()) % 9 + 1) * 0.03 } ?: 0.0
    return (0 until count).map { index ->
        val side = if (index % 2 == 1) 1.0 else -1.0
        if (index == 0 && rerollToken == null) 0.0 else side * (0.08 * ((index + 1) / 2) + shift)
    }
}

private fun List<GeoPoint>.routedThrough(offset: Double): List<List<GeoPoint>> =
    zipWithNext { from, to -> curvedLeg(from, to, offset) }

private fun List<List<GeoPoint>>.joined(): List<GeoPoint> =
    flatMapIndexed { index, leg -> if (index == 0) leg else leg.drop(1) }

private fun routeVariants(request: RouteCalculationRequestDto): RouteCalculationResponseDto {
    val waypoints = request.points
    if (waypoints.size < 2) throw StandInFailure(422, "VALIDATION_ERROR", "A route needs at least two points.", mapOf("points" to "too_few"))
    val speed = speedMetersPerSecond(request.costing)
    val straight = pathLength(waypoints)
    val offsets = variantOffsets(request.variantCount.coerceIn(1, 5), request.rerollToken)
    val tokenPart = request.rerollToken?.let { abs(it.hashCode()).toString(36) } ?: "base"
    val variants = offsets.mapIndexed { index, offset ->
        val legs = waypoints.routedThrough(offset)
        val points = legs.joined()
        val meters = pathLength(points)
        RouteCalculationVariantDto(
            variantId = "variant-$tokenPart-${index + 1}",
            label = if (offset == 0.0) "Direct" else "Variant ${index + 1}",
            strategy = if (offset == 0.0) "fastest" else "scenic",
            costing = request.costing,
            geometry = points.toRouteGeometryBundleDto(),
            distanceMeters = meters,
            durationSeconds = (meters / speed).roundToInt(),
            legs = legs.map { leg ->
                RouteCalculationLegDto(leg.toRouteGeometryBundleDto(), pathLength(leg), (pathLength(leg) / speed).roundToInt())
            },
            source = "stand-in",
            ranking = RouteCalculationRankingDto(scenicScore = (abs(offset) * 3).coerceAtMost(1.0), scenicConfidence = 0.5, pavedShare = 1.0, surfaceKnownShare = 1.0),
            extraTravelSeconds = ((meters - straight) / speed).roundToInt().coerceAtLeast(0),
        )
    }
    val main = variants.first()
    return RouteCalculationResponseDto(
        geometry = main.geometry,
        distanceMeters = main.distanceMeters,
        durationSeconds = main.durationSeconds,
        legs = main.legs,
        source = "stand-in",
        variants = variants,
        rankingRunId = "ranking-${UUID.randomUUID()}",
        baselineDurationSeconds = (straight / speed).roundToInt(),
    )
}

/** Start, the basket's stops in order of their progress from start to end, then the end. */
private fun planWaypoints(request: PlanDraftRequestDto): Triple<GeoPoint?, List<Pair<String, GeoPoint>>, GeoPoint?> {
    val planner = request.request
    val start = planner.fromLocation ?: planner.walkBaseLocation
    val end = planner.toLocation
        ?: planner.directionArea?.let { area -> standInGazetteer.firstOrNull { searchKey(it.name) == searchKey(area) }?.point }
        ?: if (planner.mode == PlannerMode.WALK_ONLY) start else null
    val stops = request.inputItems.mapNotNull { item ->
        val center = item.geometrySummary?.center ?: item.geometrySummary?.start ?: return@mapNotNull null
        (item.metadataSummary.title ?: item.itemId) to center
    }
    val anchor = start ?: end
    return Triple(start, if (anchor == null) stops else stops.sortedBy { distance(anchor, it.second) }, end)
}

private fun planDraft(request: PlanDraftRequestDto, candidateLimit: Int = Int.MAX_VALUE): PlanDraftResponseDto {
    val (start, stops, end) = planWaypoints(request)
    val waypoints = listOfNotNull(start) + stops.map { it.second } + listOfNotNull(end)
    if (waypoints.size < 2) {
        return PlanDraftResponseDto(
            serverRunId = "plan-${UUID.randomUUID()}",
            requestFingerprint = request.requestFingerprint,
            candidates = emptyList(),
            source = PlanDraftResultSource.SERVER,
            warnings = listOf("A plan needs a start and a destination or at least two stops."),
        )
    }
    val planner = request.request
    val speed = speedMetersPerSecond(if (planner.mode == PlannerMode.WALK_ONLY) "pedestrian" else "auto")
    val straightMinutes = (pathLength(waypoints) / speed / 60).roundToInt()
    val stopZones = stops.mapIndexed { index, (title, center) ->
        StopZone(zoneId = "zone-${index + 1}-${abs((title + center).hashCode()).toString(36)}", title = title, center = center, suggestedVisitMinutes = 30)
    }
    val offsets = variantOffsets(planner.resultCount.coerceIn(1, 3).coerceAtMost(candidateLimit), null)
    val candidates = offsets.mapIndexed { index, offset ->
        val candidateId = "server-${request.requestFingerprint.take(10)}-${index + 1}"
        val legs = waypoints.routedThrough(offset).mapIndexed { legIndex, points ->
            val meters = pathLength(points)
            PlanDraftDriveLegDto(
                legId = "$candidateId-leg-${legIndex + 1}",
                from = points.first(),
                to = points.last(),
                geometry = points.toRouteGeometryBundleDto(),
                estimatedDistanceMeters = meters,
                estimatedDurationMinutes = (meters / speed / 60).roundToInt().coerceAtLeast(1),
            )
        }
        // One stage a day: the legs are spread over the requested nights plus one.
        val dayCount = (planner.overnightNightCount + 1).coerceIn(1, legs.size)
        val stages = legs.chunked((legs.size + dayCount - 1) / dayCount).mapIndexed { day, dayLegs ->
            JourneyStage(
                stageId = "$candidateId-day-${day + 1}",
                dayIndex = day,
                title = "Day ${day + 1}",
                legIds = dayLegs.map { it.legId },
                stopZoneIds = stopZones.filter { zone -> dayLegs.any { it.to.lat == zone.center.lat && it.to.lon == zone.center.lon } }.map { it.zoneId },
                start = dayLegs.first().from,
                end = dayLegs.last().to,
                estimatedDistanceMeters = dayLegs.sumOf { it.estimatedDistanceMeters ?: 0.0 },
                estimatedDurationMinutes = dayLegs.sumOf { it.estimatedDurationMinutes ?: 0 },
                overnightBoundary = day < dayCount - 1,
            )
        }
        val meters = legs.sumOf { it.estimatedDistanceMeters ?: 0.0 }
        val minutes = legs.sumOf { it.estimatedDurationMinutes ?: 0 }
        val visitMinutes = stopZones.size * 30
        PlanDraftCandidateDto(
            candidateId = candidateId,
            title = listOfNotNull(if (offset == 0.0) "Direct" else "Scenic ${index + 1}", stops.firstOrNull()?.first?.let { "via $it" }).joinToString(" "),
            legs = legs,
            stages = stages,
            stopZones = stopZones,
            score = (0.9 - index * 0.1).coerceAtLeast(0.1),
            scoreBreakdown = CandidateScoreBreakdown(baseRelevance = 0.5, scenic = (abs(offset) * 3).coerceAtMost(1.0)),
            estimatedDistanceMeters = meters,
            estimatedDurationMinutes = minutes,
            estimatedVisitMinutes = visitMinutes,
            estimatedTotalMinutes = minutes + visitMinutes,
            baselineDurationMinutes = straightMinutes,
            extraTravelMinutes = (minutes - straightMinutes).coerceAtLeast(0),
            whyThisPlan = "${stops.size} stops, ${(meters / 1000).roundToInt()} km",
        )
    }
    return PlanDraftResponseDto(
        serverRunId = "plan-${UUID.randomUUID()}",
        requestFingerprint = request.requestFingerprint,
        candidates = candidates,
        source = PlanDraftResultSource.SERVER,
        partial = candidateLimit != Int.MAX_VALUE,
    )
}

/** A submitted plan-draft job; each status poll moves it one phase on. */
private class StandInPlanJob(val id: String, val request: PlanDraftRequestDto, val submittedAt: Instant) {
    var polls = 0
}

private fun StandInPlanJob.status(resultExpired: Boolean = false): PlanDraftJobStatusDto {
    val now = Instant.now()
    // Submitted: queued; first poll: running with the first candidate; afterwards: done.
    val (state, phase, result) = when {
        polls == 0 -> Triple(PlanDraftJobStateDto.RUNNING, "queued", null)
        polls == 1 -> Triple(PlanDraftJobStateDto.RUNNING, "routing", planDraft(request, candidateLimit = 1))
        else -> Triple(PlanDraftJobStateDto.SUCCEEDED, "done", planDraft(request).takeUnless { resultExpired })
    }
    return PlanDraftJobStatusDto(
        jobId = id,
        requestFingerprint = request.requestFingerprint,
        status = state,
        phase = phase,
        submittedAt = submittedAt.toString(),
        updatedAt = now.toString(),
        expiresAt = submittedAt.plusSeconds(3600).toString(),
        partial = state != PlanDraftJobStateDto.SUCCEEDED,
        result = result,
        pollAfterMillis = 500,
    )
}

private fun StandInPlace.toPoi(distanceMeters: Double? = null, distanceToRouteMeters: Double? = null): OSMPOIDto = OSMPOIDto(
    id = "standin-$key",
    osmType = "node",
    osmId = abs(key.hashCode()).toLong() + 1,
    name = name,
    category = category,
    type = placeType,
    location = point,
    distanceMeters = distanceMeters,
    distanceToRouteMeters = distanceToRouteMeters,
    detourMinutes = distanceToRouteMeters?.let { (2 * it / speedMetersPerSecond("auto") / 60).roundToInt() },
    tags = mapOf("name" to name),
)

internal fun StandInRoutes.planningRoutes() {
    val jobs = java.util.concurrent.ConcurrentHashMap<String, StandInPlanJob>()

    route("POST", "/v1/builder/plan-draft") { call ->
        call.respondEnvelope(planDraft(call.readJson<PlanDraftRequestDto>()))
    }

    route("POST", "/v1/builder/plan-draft-jobs") { call ->
        val job = StandInPlanJob("job-${UUID.randomUUID()}", call.readJson<PlanDraftRequestDto>(), Instant.now())
        jobs[job.id] = job
        call.respondEnvelope(job.status(), status = 202)
    }

    route("GET", "/v1/builder/plan-draft-jobs/{jobId}") { call ->
        val job = jobs[call.pathParams.getValue("jobId")]
            ?: throw StandInFailure(404, "NOT_FOUND", "No plan-draft job ${call.pathParams["jobId"]}")
        val status = synchronized(job) {
            job.polls += 1
            job.status(call.server.state.planJobResultsExpired)
        }
        call.respondEnvelope(status)
    }

    route("POST", "/v1/routing/route") { call ->
        call.respondEnvelope(routeVariants(call.readJson<RouteCalculationRequestDto>()))
    }

    route("GET", "/v1/discovery/pois") { call ->
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 200
        val category = call.query["category"]?.takeIf { it != "all" }
        val center = call.query["lat"]?.toDoubleOrNull()?.let { lat -> call.query["lon"]?.toDoubleOrNull()?.let { GeoPoint(lat, it) } }
        val radius = call.query["radiusMeters"]?.toDoubleOrNull() ?: 5_000.0
        val box = call.query["bbox"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 }
        val items = standInLandmarks
            .filter { category == null || it.category == category }
            .filter { place ->
                val inBox = box != null && place.lon in box[0]..box[2] && place.lat in box[1]..box[3]
                val inRadius = center != null && distance(center, place.point) <= radius
                inBox || inRadius
            }
            .map { it.toPoi(distanceMeters = center?.let { c -> distance(c, it.point) }) }
            .sortedBy { it.distanceMeters ?: 0.0 }
            .take(limit)
        call.respondEnvelope(POIDiscoveryPageDto(items = items, source = "stand-in"))
    }

    route("POST", "/v1/discovery/corridor-pois") { call ->
        val request = call.readJson<RouteCorridorPOIDiscoveryRequestDto>()
        val route = request.routeGeometry?.exactRoutePoints().orEmpty().ifEmpty { request.points }
        val items = standInLandmarks
            .mapNotNull { place ->
                val fromRoute = route.minOfOrNull { distance(it, place.point) } ?: return@mapNotNull null
                place.takeIf { fromRoute <= request.corridorWidthMeters }?.toPoi(distanceToRouteMeters = fromRoute)
            }
            .sortedBy { it.distanceToRouteMeters }
            .take(request.limit.coerceIn(1, 200))
        call.respondEnvelope(POIDiscoveryPageDto(items = items, source = "stand-in"))
    }

    route("POST", "/v1/discovery/walk-chain") { call ->
        val request = call.readJson<WalkChainDiscoveryRequestDto>()
        val walkSpeed = speedMetersPerSecond("pedestrian")
        // Nearest places first, while the walk there and back still fits the walk limit.
        val budgetMeters = request.maxWalkMinutes * 60 * walkSpeed
        val visits = mutableListOf<StandInPlace>()
        standInLandmarks
            .filter { distance(request.base, it.point) <= request.radiusMeters }
            .sortedBy { distance(request.base, it.point) }
            .forEach { place ->
                val route = listOf(request.base) + (visits + place).map { it.point } + listOf(request.base)
                if (pathLength(route) <= budgetMeters) visits += place
            }
        val routePoints = listOf(request.base) + visits.map { it.point } + if (request.preferLoop) listOf(request.base) else emptyList()
        val meters = pathLength(routePoints)
        call.respondEnvelope(
            WalkChainDiscoveryResponseDto(
                walkChain = WalkChain(
                    chainId = "walk-${request.zoneId}",
                    zoneId = request.zoneId,
                    orderedPois = visits.mapIndexed { index, place ->
                        PoiPoint(lat = place.lat, lon = place.lon, type = place.placeType, note = place.name, orderIndex = index, title = place.name)
                    },
                    routePoints = routePoints,
                    estimatedDistanceMeters = meters.roundToInt(),
                    estimatedDurationMinutes = (meters / walkSpeed / 60).roundToInt(),
                    strollerFriendly = request.strollerFriendly,
                ),
                source = "stand-in",
            )
        )
    }

    route("GET", "/v1/geocoding/places") { call ->
        val query = searchKey(call.query["q"].orEmpty())
        if (query.length < 2) throw StandInFailure(422, "VALIDATION_ERROR", "The query needs two characters.", mapOf("q" to "too_short"))
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 20) ?: 8
        val items = standInGazetteer
            .filter { searchKey(it.name).startsWith(query) || searchKey(it.name).split(' ').any { word -> word.startsWith(query) } }
            .sortedBy { if (searchKey(it.name) == query) 0 else 1 }
            .take(limit)
            .map { place ->
                DestinationSearchItemDto(
                    id = "standin-${place.key}",
                    osmType = "node",
                    osmId = abs(place.key.hashCode()).toLong() + 1,
                    name = place.name,
                    displayName = "${place.name}, Lithuania",
                    placeType = place.placeType,
                    location = place.point,
                )
            }
        call.respondEnvelope(DestinationSearchPageDto(items = items, source = "stand-in"))
    }
}
