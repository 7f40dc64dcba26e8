package com.example.tripforfun

/**
 * Returns null when fewer than two renderable points remain, because a polyline needs two points.
 */
internal fun RouteCalculationVariantDto.toTripArchitectRoutePreviewVariantOrNull(): TripArchitectRoutePreviewVariant? =
    renderableRoutePoints()
        .takeIf { points -> points.size >= 2 }
        ?.let { points ->
            TripArchitectRoutePreviewVariant(
                variantId = variantId,
                label = label,
                strategy = strategy,
                polyline = points,
                distanceMeters = distanceMeters,
                durationSeconds = durationSeconds,
                source = source,
                corridor = corridor,
                ranking = ranking,
            )
        }

/** Replaces the leg with the same id and recomputes leg, stage and plan totals,
 *  including the duration over the baseline. */
internal fun CandidatePlan.withReroutedLeg(reroutedLeg: DriveLeg): CandidatePlan {
    val newLegs = legs.map { leg -> if (leg.legId == reroutedLeg.legId) reroutedLeg else leg }
    // Legs without an estimate are skipped. A zero sum becomes null, so a plan with no known legs
    // reports no distance rather than 0.
    val newDistance = newLegs.mapNotNull { it.estimatedDistanceMeters }
        .sum().takeIf { it > 0.0 }
    val newDriving = newLegs.mapNotNull { it.estimatedDurationMinutes }
        .sum().takeIf { it > 0 }
    val newStages = stages.map { stage ->
        val stageLegs = newLegs.filter { it.legId in stage.legIds }
        stage.copy(
            distanceMeters = stageLegs.mapNotNull { it.estimatedDistanceMeters }
                .sum().takeIf { it > 0.0 },
            durationMinutes = stageLegs.mapNotNull { it.estimatedDurationMinutes }
                .sum().takeIf { it > 0 },
        )
    }
    // Visit minutes (0 if unknown) are added only when driving time is known. For example, 240
    // driving plus 90 visiting gives 330.
    val newTotal = newDriving?.let { it + (estimatedVisitMinutes ?: 0) }
    // Clamped at 0: 200 driving against a 240 baseline gives 0, not -40.
    val newOver = baselineDurationMinutes?.let { baseline ->
        newDriving?.minus(baseline)?.coerceAtLeast(0)
    }
    return copy(
        legs = newLegs,
        stages = newStages,
        distanceMeters = newDistance,
        durationMinutes = newDriving,
        totalDurationMinutes = newTotal,
        durationOverBaselineMinutes = newOver,
    )
}

/** Moves a stop zone to the stage of the given day. Returns the plan unchanged for
 *  unknown zones/days or when the zone already belongs to that stage. */
internal fun CandidatePlan.withStopZoneMovedToStage(
    stopZoneId: String,
    toStageIndex: Int,
): CandidatePlan {
    if (stages.isEmpty() || stopZones.none { it.zoneId == stopZoneId }) return this
    // The target is matched by dayIndex, not by its position in the list.
    val target = stages.firstOrNull { it.dayIndex == toStageIndex } ?: return this
    // Only the first stage listing the zone is treated as its owner.
    val current = stages.firstOrNull { stopZoneId in it.stopZoneIds } ?: return this
    if (current.stageId == target.stageId) return this
    return copy(
        stages = stages.map { stage ->
            when (stage.stageId) {
                current.stageId -> stage.copy(stopZoneIds = stage.stopZoneIds.filter { it != stopZoneId })
                // distinct() keeps the target from listing the zone twice.
                target.stageId -> stage.copy(
                    stopZoneIds = (stage.stopZoneIds + stopZoneId).distinct(),
                )
                else -> stage
            }
        },
    )
}

internal fun PlanDraftResponseDto.toGeneratedCandidates(): GeneratedTripArchitectCandidates =
    GeneratedTripArchitectCandidates(
        requestFingerprint = requestFingerprint,
        candidates = candidates.map { candidate -> candidate.toCandidatePlan() },
        source = source,
    )

/** Drops points with out-of-range coordinates and consecutive duplicates. */
internal fun List<GeoPoint>.validRouteWaypoints(): List<GeoPoint> =
    this
        .filter { point ->
            point.lat in -90.0..90.0 &&
                point.lon in -180.0..180.0
        }
        .fold(emptyList()) { result, point ->
            if (result.lastOrNull() == point) result else result + point
        }

private const val MAX_PLAN_DRAFT_JOB_POLLS = 120
private const val SERVER_ROUTE_COSTING_AUTO = "auto"
private const val SERVER_ROUTE_COSTING_PEDESTRIAN = "pedestrian"
