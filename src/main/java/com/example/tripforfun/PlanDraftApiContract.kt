/*
 * Converts between the planner's domain objects and the plan-draft wire DTOs.
 * buildPlanDraftRequestDto normalizes the planner request once, then derives the fingerprint,
 * input items and unresolved-anchor flags from that copy. Basket items, candidate plans and drive
 * legs each have paired mappers that copy fields one to one. Only legs change shape, turning shape
 * points into a geometry bundle and back, and the candidate mappers hand each leg to the leg
 * mappers.
 */
package com.example.tripforfun

fun buildPlanDraftRequestDto(
    clientRequestId: String,
    sessionId: String?,
    request: PlannerRequest,
    basketItems: List<TripBasketItem>
): PlanDraftRequestDto {
    // Normalizing first means the fingerprint, the sent request and both anchor flags read the
    // same values; using the raw request in any of them could let them disagree.
    val normalizedRequest = request.normalized()
    // The flags mark a current-location anchor that has no coordinates yet. Example: WALK_ONLY
    // with CURRENT_LOCATION, fromLocation set and walkBaseLocation null gives
    // unresolvedStartAnchor false and unresolvedWalkBaseAnchor true; in any other mode the
    // walk-base flag is false.
    return PlanDraftRequestDto(
        clientRequestId = clientRequestId,
        sessionId = sessionId,
        requestFingerprint = normalizedRequest.candidateRequestFingerprint(basketItems),
        request = normalizedRequest,
        inputItems = basketItems.map { it.toPlanDraftInputItemDto() },
        unresolvedStartAnchor = normalizedRequest.startAnchorType == StartAnchorType.CURRENT_LOCATION &&
            normalizedRequest.fromLocation == null,
        unresolvedWalkBaseAnchor = normalizedRequest.mode == PlannerMode.WALK_ONLY &&
            normalizedRequest.startAnchorType == StartAnchorType.CURRENT_LOCATION &&
            normalizedRequest.walkBaseLocation == null
    )
}

/**
 * Field-by-field copy with toTripBasketItem as its inverse, so a field added to one must be added
 * to both to survive a round trip.
 */
fun TripBasketItem.toPlanDraftInputItemDto(): PlanDraftInputItemDto {
    return PlanDraftInputItemDto(
        itemId = itemId,
        sourceType = sourceType,
        sourceTripId = sourceTripId,
        sourceSegmentId = sourceSegmentId,
        sourcePoiIds = sourcePoiIds,
        displayMode = displayMode,
        usageMode = usageMode,
        geometrySummary = geometrySummary,
        metadataSummary = metadataSummary,
        savedAt = savedAt
    )
}

fun PlanDraftInputItemDto.toTripBasketItem(): TripBasketItem {
    return TripBasketItem(
        itemId = itemId,
        sourceType = sourceType,
        sourceTripId = sourceTripId,
        sourceSegmentId = sourceSegmentId,
        sourcePoiIds = sourcePoiIds,
        displayMode = displayMode,
        usageMode = usageMode,
        geometrySummary = geometrySummary,
        metadataSummary = metadataSummary,
        savedAt = savedAt
    )
}

/**
 * Only legs are converted; stages, stop zones, walk chains and score data pass through as the same
 * values, and toCandidatePlan mirrors this.
 */
fun CandidatePlan.toPlanDraftCandidateDto(): PlanDraftCandidateDto {
    return PlanDraftCandidateDto(
        candidateId = candidateId,
        title = title,
        legs = legs.map { it.toPlanDraftDriveLegDto() },
        stages = stages,
        stopZones = stopZones,
        walkChains = walkChains,
        score = score,
        scoreBreakdown = scoreBreakdown,
        estimatedDistanceMeters = estimatedDistanceMeters,
        estimatedDurationMinutes = estimatedDurationMinutes,
        estimatedVisitMinutes = estimatedVisitMinutes,
        estimatedTotalMinutes = estimatedTotalMinutes,
        baselineDurationMinutes = baselineDurationMinutes,
        extraTravelMinutes = extraTravelMinutes,
        hasAdventureBypass = hasAdventureBypass,
        whyThisPlan = whyThisPlan,
        aiParticipationLevel = aiParticipationLevel
    )
}

fun PlanDraftCandidateDto.toCandidatePlan(): CandidatePlan {
    return CandidatePlan(
        candidateId = candidateId,
        title = title,
        legs = legs.map { it.toDriveLeg() },
        stages = stages,
        stopZones = stopZones,
        walkChains = walkChains,
        score = score,
        scoreBreakdown = scoreBreakdown,
        estimatedDistanceMeters = estimatedDistanceMeters,
        estimatedDurationMinutes = estimatedDurationMinutes,
        estimatedVisitMinutes = estimatedVisitMinutes,
        estimatedTotalMinutes = estimatedTotalMinutes,
        baselineDurationMinutes = baselineDurationMinutes,
        extraTravelMinutes = extraTravelMinutes,
        hasAdventureBypass = hasAdventureBypass,
        whyThisPlan = whyThisPlan,
        aiParticipationLevel = aiParticipationLevel
    )
}

fun DriveLeg.toPlanDraftDriveLegDto(): PlanDraftDriveLegDto {
    // Without a usable shape, fall back to a straight line between the endpoints.
    val geometryPoints = shapePoints.takeIf { it.size >= 2 } ?: listOf(from, to)
    return PlanDraftDriveLegDto(
        legId = legId,
        from = from,
        to = to,
        geometry = geometryPoints.toRouteGeometryBundleDto(),
        sourceSegmentIds = sourceSegmentIds,
        estimatedDistanceMeters = estimatedDistanceMeters,
        estimatedDurationMinutes = estimatedDurationMinutes
    )
}

/**
 * Null geometry or segment ids from the wire become empty lists. A leg sent with the straight-line
 * fallback gets its shapePoints back from that endpoint geometry, not from its original short
 * list.
 */
fun PlanDraftDriveLegDto.toDriveLeg(): DriveLeg {
    return DriveLeg(
        legId = legId,
        from = from,
        to = to,
        shapePoints = geometry?.exactRoutePoints().orEmpty(),
        sourceSegmentIds = sourceSegmentIds.orEmpty(),
        estimatedDistanceMeters = estimatedDistanceMeters,
        estimatedDurationMinutes = estimatedDurationMinutes
    )
}
