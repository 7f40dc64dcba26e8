/*
 * Turns a trip basket into up to three locally computed candidate trip plans, with no remote
 * service involved. The entry point keeps only basket items that have a geometry center and orders
 * them by save time. It then derives alternative item orders, and for each order builds stop
 * zones, drive legs, day stages, walk chains and a weighted score. A request fingerprint, hashed
 * with the private FNV-1a helper at the bottom, tags the result and every candidate id, so an
 * identical request and basket always yields the same ids. Route points closer than 8 metres are
 * treated as one point throughout.
 */
package com.example.tripforfun

import java.util.Locale

fun generateLocalCandidatePlans(
    request: PlannerRequest,
    basketItems: List<TripBasketItem>
): LocalCandidatePlanResult {
    // The request is normalized once here and the normalized copy is passed on. The fingerprint is
    // computed from every basket item, including those the filter below drops.
    val safeRequest = request.normalized()
    val fingerprint = safeRequest.candidateRequestFingerprint(basketItems)
    // Items without a center cannot become stop zones, and buildLocalCandidate relies on every
    // remaining item having one. Sorting by savedAt fixes the order of the main variant.
    val sourceItems = basketItems
        .filter { it.geometrySummary?.center != null }
        .sortedBy { it.savedAt }
    // An empty basket, or one with no located items, still returns the fingerprint so callers can
    // match the empty result to its request.
    if (sourceItems.isEmpty()) {
        return LocalCandidatePlanResult(
            requestFingerprint = fingerprint,
            candidates = emptyList()
        )
    }

    // The position of each order becomes the variant index, which selects the id suffix, title,
    // explanation text and scenic boost.
    val variants = buildCandidateSourceOrders(safeRequest, sourceItems)
        .mapIndexed { index, variantItems -> buildLocalCandidate(safeRequest, fingerprint, variantItems, index) }

    return LocalCandidatePlanResult(
        requestFingerprint = fingerprint,
        candidates = variants
    )
}

/**
 * Builds one candidate from an already ordered item list. Every item must have a geometry center,
 * which generateLocalCandidatePlans guarantees.
 */
private fun buildLocalCandidate(
    request: PlannerRequest,
    requestFingerprint: String,
    sourceItems: List<TripBasketItem>,
    variantIndex: Int
): CandidatePlan {
    // TRACK_ONLY items give route geometry but no stop, and POI_ONLY items give a stop but no
    // route. Items in any other mode appear in both lists.
    val stopSourceItems = sourceItems.filter { it.usageMode != BasketItemUsageMode.TRACK_ONLY }
    val travelSourceItems = sourceItems.filter { it.usageMode != BasketItemUsageMode.POI_ONLY }
    val stopZones = stopSourceItems.mapIndexed { index, item ->
        val center = requireNotNull(item.geometrySummary?.center)
        // The fallback title numbers sources from 1, in stop order.
        val title = item.metadataSummary.title ?: "Saltinis ${index + 1}"
        StopZone(
            zoneId = "zone-${index + 1}-${stableBuilderHash(item.itemId)}",
            title = title,
            center = center,
            poiIds = item.sourcePoiIds,
            summary = item.metadataSummary.subtitle
        )
    }
    // Drive legs see the full ordered list. buildDriveLegs filters out POI_ONLY items itself and
    // skips connectors to zones that a source leg already visits.
    val driveLegs = buildDriveLegs(request, stopZones, sourceItems)
    val journeyStages = buildJourneyStages(
        candidateId = "local-${requestFingerprint.take(12)}-${candidateVariantKey(variantIndex)}",
        request = request,
        legs = driveLegs,
        stopZones = stopZones
    )
    // Each stop zone gets a walk chain holding a single point at the zone center. Its index
    // matches stopSourceItems, so getOrNull(index) finds the zone's own item.
    val walkChains = stopZones.mapIndexed { index, zone ->
        WalkChain(
            chainId = "walk-${index + 1}-${stableBuilderHash(zone.zoneId)}",
            zoneId = zone.zoneId,
            orderedPois = listOf(
                PoiPoint(
                    lat = zone.center.lat,
                    lon = zone.center.lon,
                    type = "BASKET_STOP",
                    note = zone.title,
                    zone.center.timestamp,
                    index,
                    title = zone.title
                )
            ),
            estimatedDistanceMeters = estimateWalkDistanceMeters(request, stopSourceItems.getOrNull(index)),
            estimatedDurationMinutes = request.maxWalkMinutes.takeIf { it > 0 } ?: 30,
            strollerFriendly = request.strollerFriendlyRequired
        )
    }

    // Items that yield at least two route points already became drive legs, and their distance is
    // counted in connectorDistance. Only items without a usable shape add their summary distance
    // here, so no track is counted twice.
    val sourceDistance = travelSourceItems
        .filter { item -> item.geometrySummary?.let { routeShapePoints(it) }.orEmpty().size < 2 }
        .sumOf { it.geometrySummary?.distanceMeters ?: 0.0 }
    val connectorDistance = driveLegs.sumOf { it.estimatedDistanceMeters ?: 0.0 }
    // A total of zero becomes null, meaning unknown. The duration below is handled the same way.
    val estimatedTravelDistance = (sourceDistance + connectorDistance)
        .takeIf { it > 0.0 }
    val walkDuration = walkChains.sumOf { it.estimatedDurationMinutes }
    val estimatedTotalDuration = (driveLegs.sumOf { it.estimatedDurationMinutes ?: 0 } + walkDuration)
        .takeIf { it > 0 }
    // Variant 0 (saved order) gets no boost, variant 1 gets +0.04 and any later variant +0.02.
    // With scenicPriority 0.5, the reverse variant scores scenic 0.54.
    val variantScoreBoost = when (variantIndex) {
        0 -> 0.0
        1 -> 0.04
        else -> 0.02
    }
    // Community grows 0.12 per source and is capped at 0.6 from five sources on. A
    // current-location start carries the larger uncertainty penalty.
    val scoreBreakdown = CandidateScoreBreakdown(
        baseRelevance = 0.42,
        scenic = (request.scenicPriority + variantScoreBoost).coerceIn(0.0, 1.0),
        walkQuality = if (walkChains.isNotEmpty()) 0.68 else 0.0,
        overnightFit = if (request.mode == PlannerMode.OVERNIGHT_FIRST) 0.55 else 0.0,
        community = (sourceItems.size * 0.12).coerceAtMost(0.6),
        detourPenalty = request.dustTolerance * 0.12,
        uncertaintyPenalty = if (request.startAnchorType == StartAnchorType.CURRENT_LOCATION) 0.18 else 0.08
    )
    // Worked example: base 0.42, scenic 0.54×0.22 = 0.1188, walk 0.68×0.18 = 0.1224, overnight 0,
    // and three sources give 0.36×0.16 = 0.0576. Subtracting dust 0.5×0.12 = 0.06 and uncertainty
    // 0.08 gives 0.5788, which is then clamped to 0..1.
    val adjustedOverallScore = (
        scoreBreakdown.baseRelevance +
            scoreBreakdown.scenic * 0.22 +
            scoreBreakdown.walkQuality * 0.18 +
            scoreBreakdown.overnightFit * 0.12 +
            scoreBreakdown.community * 0.16 -
            scoreBreakdown.detourPenalty -
            scoreBreakdown.uncertaintyPenalty
        ).coerceIn(0.0, 1.0)

    // The hash has at most 8 hex digits, so take(12) keeps it whole. The same id string is used
    // for the stage ids above, keeping stage and candidate ids aligned.
    return CandidatePlan(
        candidateId = "local-${requestFingerprint.take(12)}-${candidateVariantKey(variantIndex)}",
        title = localCandidateTitle(request, sourceItems, variantIndex),
        legs = driveLegs,
        stages = journeyStages,
        stopZones = stopZones,
        walkChains = walkChains,
        score = adjustedOverallScore,
        scoreBreakdown = scoreBreakdown,
        estimatedDistanceMeters = estimatedTravelDistance,
        estimatedTotalMinutes = estimatedTotalDuration,
        baselineDurationMinutes = estimatedTotalDuration,
        whyThisPlan = localCandidateExplanation(request, sourceItems, stopZones, variantIndex),
        aiParticipationLevel = CandidateAiParticipationLevel.DETERMINISTIC_ONLY
    )
}

/**
 * Splits the ordered legs into day stages. Overnight plans need at least two stages, or one more
 * than the night count, but never more stages than there are legs.
 */
private fun buildJourneyStages(
    candidateId: String,
    request: PlannerRequest,
    legs: List<DriveLeg>,
    stopZones: List<StopZone>
): List<JourneyStage> {
    if (legs.isEmpty()) return emptyList()
    val requestedStageCount = when {
        request.mode == PlannerMode.OVERNIGHT_FIRST || request.overnightRequired ->
            maxOf(2, request.overnightNightCount + 1)
        else -> 1
    }.coerceAtMost(legs.size)
    // Boundaries are spread evenly by integer division. For 5 legs and 2 stages the list is [0, 2,
    // 5], giving stages with legs 0–1 and 2–4.
    val stageBoundaries = buildList {
        add(0)
        for (stageIndex in 1 until requestedStageCount) {
            add(stageIndex * legs.size / requestedStageCount)
        }
        add(legs.size)
    }.distinct()
    return stageBoundaries.zipWithNext()
        .mapIndexedNotNull { index, (from, to) ->
            if (from >= to) return@mapIndexedNotNull null
            val stageLegs = legs.subList(from, to)
            // A stop zone belongs to the stage whose leg ends closest to it.
            val stageStopZones = stopZones.filter { zone ->
                val nearestLegIndex = legs.indices.minByOrNull { legIndex ->
                    MapProcessing.haversineDistance(
                        legs[legIndex].to.lat,
                        legs[legIndex].to.lon,
                        zone.center.lat,
                        zone.center.lon
                    )
                }
                // A zone whose nearest leg end lies outside this stage's range goes to that other
                // stage. The search covers all legs, so each zone lands in exactly one stage.
                nearestLegIndex in from until to
            }
            // overnightBoundary is true for every stage except the last. With boundaries [0, 2,
            // 5], stage 0 ends with a night and stage 1 does not.
            JourneyStage(
                stageId = "stage-${stableBuilderHash(candidateId)}-${index + 1}",
                dayIndex = index,
                title = "Diena ${index + 1}",
                legIds = stageLegs.map { it.legId },
                stopZoneIds = stageStopZones.map { it.zoneId },
                start = stageLegs.first().from,
                end = stageLegs.last().to,
                estimatedDistanceMeters = stageLegs
                    .mapNotNull { it.estimatedDistanceMeters }
                    .sum()
                    .takeIf { it > 0.0 },
                estimatedDurationMinutes = stageLegs
                    .mapNotNull { it.estimatedDurationMinutes }
                    .sum()
                    .takeIf { it > 0 },
                overnightBoundary = index < stageBoundaries.size - 2
            )
        }
}

/**
 * Returns the saved order, then the reverse for two or more items, then a nearest-to-start order
 * for three or more items when a start anchor exists.
 */
private fun buildCandidateSourceOrders(
    request: PlannerRequest,
    sourceItems: List<TripBasketItem>
): List<List<TripBasketItem>> {
    // The anchor falls back from the origin to the walk base and then to the destination.
    val startAnchor = request.fromLocation ?: request.walkBaseLocation ?: request.toLocation
    val orders = mutableListOf<List<TripBasketItem>>()
    orders += sourceItems
    if (sourceItems.size > 1) {
        orders += sourceItems.asReversed()
    }
    if (sourceItems.size > 2 && startAnchor != null) {
        orders += sourceItems.sortedBy { item ->
            val center = item.geometrySummary?.center
            // Items without a center sort last. Upstream filtering means this does not normally
            // happen.
            center?.let { MapProcessing.haversineDistance(startAnchor.lat, startAnchor.lon, it.lat, it.lon) } ?: Double.MAX_VALUE
        }
    }
    // Orders with the same item-id sequence collapse. If nearest-first equals the saved order,
    // only two variants remain.
    return orders.distinctBy { it.joinToString("|") { item -> item.itemId } }
}

/**
 * Index 0 is the saved order and 1 the reversed one. Index 2 and above is the nearest-first order.
 */
private fun candidateVariantKey(index: Int): String = when (index) {
    0 -> "main"
    1 -> "reverse"
    else -> "nearby"
}

/**
 * Produces a deterministic key for the request and basket. Items are sorted by itemId, so basket
 * order does not change the fingerprint.
 */
fun PlannerRequest.candidateRequestFingerprint(
    basketItems: List<TripBasketItem>
): String {
    val safeRequest = normalized()
    // Each item contributes its identity, mode fields and geometry size. Distance is truncated to
    // whole metres, so sub-metre changes do not alter the key.
    val sourceKey = basketItems
        .sortedBy { it.itemId }
        .joinToString(";") { item ->
            listOf(
                item.itemId,
                item.sourceType.name,
                item.sourceTripId.orEmpty(),
                item.sourceSegmentId.orEmpty(),
                item.sourcePoiIds.sorted().joinToString(","),
                item.displayMode.name,
                item.usageMode.name,
                item.geometrySummary?.pointCount?.toString().orEmpty(),
                item.geometrySummary?.distanceMeters?.toInt()?.toString().orEmpty()
            ).joinToString("|")
        }
    // Coordinates and weights go through roundedFingerprintPart, so changes below 0.0001 usually
    // leave the key unchanged. The direction text is compared trimmed and lowercased.
    val requestKey = listOf(
        safeRequest.mode.name,
        safeRequest.fromLocation?.let { roundedFingerprintPart(it.lat) }.orEmpty(),
        safeRequest.fromLocation?.let { roundedFingerprintPart(it.lon) }.orEmpty(),
        safeRequest.toLocation?.let { roundedFingerprintPart(it.lat) }.orEmpty(),
        safeRequest.toLocation?.let { roundedFingerprintPart(it.lon) }.orEmpty(),

        (safeRequest.directionArea ?: "").trim().lowercase(Locale.ROOT),
        safeRequest.timeBudgetMinutes?.toString().orEmpty(),
        safeRequest.maxExtraTravelMinutes?.toString().orEmpty(),
        safeRequest.overnightPolicy.name,
        safeRequest.vehicleProfile.name,
        safeRequest.adventureRoadPreference.name,
        roundedFingerprintPart(safeRequest.adventureDetourTolerance),
        safeRequest.includeShortAdventureInserts.toString(),
        safeRequest.travelParty.name,
        safeRequest.tripShape.name,
        safeRequest.experienceTags.sorted().joinToString(","),
        safeRequest.walkingZonePreference.toString(),
        safeRequest.routePreference.name,

        roundedFingerprintPart(safeRequest.dustTolerance),
        safeRequest.maxWalkMinutes.toString(),
        safeRequest.resultCount.toString(),
        safeRequest.poiCategoryFilters.sorted().joinToString(","),
        roundedFingerprintPart(safeRequest.scenicPriority),
        roundedFingerprintPart(safeRequest.forestRoadPriority),
        safeRequest.walkBaseLocation?.let { roundedFingerprintPart(it.lat) }.orEmpty(),
        safeRequest.walkBaseLocation?.let { roundedFingerprintPart(it.lon) }.orEmpty(),
        safeRequest.startAnchorType.name,
        safeRequest.walkRadiusMeters?.toString().orEmpty(),
        safeRequest.maxWalkMinutesTotal?.toString().orEmpty(),
        safeRequest.overnightNightCount.toString(),
        safeRequest.eveningWalkPreferred.toString(),
        safeRequest.morningWalkPreferred.toString()
    ).joinToString("|")
    // The "::" separator keeps the request part and the basket part apart before hashing.
    return stableBuilderHash("$requestKey::$sourceKey")
}

/**
 * Chains legs in route order: a connector to each source track when there is a gap, the track
 * itself, connectors to any zones not yet visited, and finally a connector to the destination.
 */
private fun buildDriveLegs(
    request: PlannerRequest,
    stopZones: List<StopZone>,
    sourceItems: List<TripBasketItem>
): List<DriveLeg> {
    val list = mutableListOf<DriveLeg>()
    var legIndex = 1
    // With neither an origin nor a walk base, no connector is drawn before the first track. The
    // first zone then only sets the current point.
    var currentPoint = request.fromLocation ?: request.walkBaseLocation
    val routeSourceItems = sourceItems.filter { it.usageMode != BasketItemUsageMode.POI_ONLY }

    // This list collects the centers of items already driven as tracks, so their stop zones need
    // no extra connector.
    val usedPoiIds = mutableListOf<GeoPoint>()
    routeSourceItems.forEach { item ->
        val sourceShapePoints = item.geometrySummary?.let { routeShapePoints(it) }.orEmpty()
        // Items with fewer than two usable points produce no leg and leave currentPoint unchanged.
        if (sourceShapePoints.size < 2) return@forEach
        currentPoint?.takeIf { !sameRoutePointAs(it, sourceShapePoints.first()) }?.let { originPoint ->
            list += buildConnectorLeg(legIndex, originPoint, sourceShapePoints.first(), request)
            legIndex++
        }
        // The stored summary distance wins. The path sum is used only when the summary has none.
        val sourceDistance = item.geometrySummary?.distanceMeters ?: pathDistanceMeters(sourceShapePoints)
        val sourceHash = stableBuilderHash(item.itemId)
        list += DriveLeg(
            legId = "leg-$legIndex-source-$sourceHash",
            from = sourceShapePoints.first(),
            to = sourceShapePoints.last(),
            shapePoints = sourceShapePoints,
            sourceSegmentIds = listOfNotNull(item.sourceSegmentId),
            estimatedDistanceMeters = sourceDistance,
            estimatedDurationMinutes = estimateDriveDurationMinutes(sourceDistance, request)
        )
        // legIndex is shared by connector and source legs, so leg ids number the whole route in
        // order.
        legIndex++
        if (item.usageMode != BasketItemUsageMode.TRACK_ONLY) {
            item.geometrySummary?.center?.let { usedPoiIds += it }
        }
        // The next connector starts from this track's end, not from its center.
        currentPoint = sourceShapePoints.last()
    }

    // Stop zones already covered by a source leg need no extra connector.
    stopZones.filterNot { zone ->
        usedPoiIds.any { sameRoutePointAs(it, zone.center) }
    }.forEach { zone ->
        val nextPoint = zone.center
        // Zones already within 8 metres of the current point add no leg.
        val pointFrom = currentPoint
        if (pointFrom == null) {
            currentPoint = nextPoint
        } else if (!sameRoutePointAs(pointFrom, nextPoint)) {
            list += buildConnectorLeg(legIndex, pointFrom, nextPoint, request)
            legIndex++
            currentPoint = nextPoint
        }
    }
    // Without any current point, the destination alone produces no leg.
    request.toLocation?.let { endPoint ->
        currentPoint?.takeIf { !sameRoutePointAs(it, endPoint) }?.let { pointFrom ->
            list += buildConnectorLeg(legIndex, pointFrom, endPoint, request)
        }
    }
    return list
}

private fun buildConnectorLeg(
    index: Int,
    from: GeoPoint,
    to: GeoPoint,
    request: PlannerRequest
): DriveLeg {
    // Connector legs are straight lines, so their distance is great-circle and not road distance.
    val distance = MapProcessing.haversineDistance(from.lat, from.lon, to.lat, to.lon)
    return DriveLeg(
        legId = "leg-$index-${stableRouteKey(from)}-${stableRouteKey(to)}",
        from = from,
        to = to,
        estimatedDistanceMeters = distance,
        estimatedDurationMinutes = estimateDriveDurationMinutes(distance, request)
    )
}

/**
 * Prefers in-range sample points. When fewer than two remain, it falls back to start, center and
 * end, and returns empty unless that fallback also yields at least two distinct points.
 */
private fun routeShapePoints(summary: GeometrySummary): List<GeoPoint> {
    val sampled = summary.samplePoints
        .filter { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 }
        .dedupeNearbyRoutePoints()
    if (sampled.size >= 2) return sampled
    return listOfNotNull(summary.start, summary.center, summary.end)
        .filter { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 }
        .dedupeNearbyRoutePoints()
        .takeIf { it.size >= 2 }
        .orEmpty()
}

private fun pathDistanceMeters(points: List<GeoPoint>): Double =
    points.zipWithNext().sumOf { (from, to) ->
        MapProcessing.haversineDistance(from.lat, from.lon, to.lat, to.lon)
    }

/**
 * Each point is compared only with the last kept point. For points A, B and C spaced 5 m apart, B
 * is dropped, but C is 10 m from A and is kept.
 */
private fun List<GeoPoint>.dedupeNearbyRoutePoints(): List<GeoPoint> =
    fold(mutableListOf<GeoPoint>()) { acc, point ->
        if (acc.lastOrNull()?.let { sameRoutePointAs(it, point) } != true) {
            acc.add(point)
        }
        acc
    }

/**
 * The 8.0 threshold is in the same unit that connector legs store as estimatedDistanceMeters.
 */
private fun sameRoutePointAs(a: GeoPoint, other: GeoPoint): Boolean =
    MapProcessing.haversineDistance(a.lat, a.lon, other.lat, other.lon) < 8.0

private fun stableRouteKey(point: GeoPoint): String =
    stableBuilderHash("${roundedRoutePart(point.lat)},${roundedRoutePart(point.lon)}")

/**
 * Fixes five decimal places, so 25.279651 becomes "2527965".
 */
private fun roundedRoutePart(value: Double): String =
    kotlin.math.round(value * 100000.0).toLong().toString()

private fun estimateDriveDurationMinutes(
    distanceMeters: Double,
    request: PlannerRequest
): Int {
    // Average speeds in km/h depend on the route preference.
    val averageKph = when (request.routePreference) {
        RoutePreference.TIME -> 65.0
        RoutePreference.BALANCED -> 50.0
        RoutePreference.EXPERIENCE -> 38.0
    }
    // 10,000 m at BALANCED is 10/50×60 = 12 minutes. Any positive leg lasts at least 1 minute, so
    // 500 m at TIME (0.46 min) becomes 1.
    return ((distanceMeters / 1000.0) / averageKph * 60.0).toInt().coerceAtLeast(1)
}

/**
 * Uses the item's own distance first, then twice the walk radius, then 70 metres per allowed
 * minute, with a floor of 250. A radius of 400 gives 800, while 3 minutes with no radius gives
 * 210, raised to 250.
 */
private fun estimateWalkDistanceMeters(request: PlannerRequest, item: TripBasketItem?): Int {
    return (
        item?.geometrySummary?.distanceMeters?.toInt()
            ?: request.walkRadiusMeters?.times(2)
            ?: (request.maxWalkMinutes * 70)
        ).coerceAtLeast(250)
}

/**
 * Variant 0 and any index above 2 combine the mode label with the source count. Variants 1 and 2
 * get fixed alternative labels without the mode label.
 */
private fun localCandidateTitle(request: PlannerRequest, sourceItems: List<TripBasketItem>, variantIndex: Int): String {
    val base = when (request.mode) {
        PlannerMode.DRIVE_WALK -> "Basket planas"
        PlannerMode.WALK_ONLY -> "Walk kolekcija"
        PlannerMode.OVERNIGHT_FIRST -> "Nakvynes draftas"
    }
    val variantLabel = when (variantIndex) {
        1 -> "Alternatyva: atvirkstine eiga"
        2 -> "Alternatyva: artimiausi pirma"
        else -> "$base: ${sourceItems.size} saltiniai"
    }
    return if (variantIndex == 0) "$base: ${sourceItems.size} saltiniai" else variantLabel
}

private fun localCandidateExplanation(
    request: PlannerRequest,
    sourceItems: List<TripBasketItem>,
    stopZones: List<StopZone>,
    variantIndex: Int
): String {
    // Only the first three sources are named, and untitled ones are skipped. If none has a title,
    // a fixed fallback phrase is used.
    val titles = sourceItems.take(3).mapNotNull { it.metadataSummary.title }.joinToString(", ").ifBlank { "basket saltiniai" }
    val modeText = when (request.mode) {
        PlannerMode.DRIVE_WALK -> "drive+walk"
        PlannerMode.WALK_ONLY -> "walk-only"
        PlannerMode.OVERNIGHT_FIRST -> "overnight-first"
    }
    val variantText = when (variantIndex) {
        1 -> " Alternatyva perrikiuoja stoteles atvirkstine eiga, kad butu galima greitai palyginti marsruto charakteri."
        2 -> " Alternatyva prioritetizuoja arciausiai starto esancius saltinius."
        else -> ""
    }
    return "Lokaliai sugeneruotas $modeText draftas is $titles. Stop zones: ${stopZones.size}.$variantText"
}

// 32-bit FNV-1a hash, rendered in hex.
private fun stableBuilderHash(value: String): String {
    // Arithmetic is on UInt, so the multiplication wraps modulo 2^32. Each UTF-16 code unit is
    // mixed in, not each byte.
    var hash = 0x811c9dc5u
    value.forEach { ch ->
        hash = hash xor ch.code.toUInt()
        hash *= 0x01000193u
    }
    // The hex is not zero-padded, so the result can be shorter than 8 digits.
    return hash.toString(16)
}

/**
 * Keeps four decimal places by truncating toward zero, so 54.68729 becomes "546872" and -0.00005
 * becomes "0".
 */
private fun roundedFingerprintPart(value: Double): String =
    (value * 10_000.0).toInt().toString()
