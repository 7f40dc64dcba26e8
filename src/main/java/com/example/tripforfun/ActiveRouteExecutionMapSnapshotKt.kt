/*
 * Builds a map snapshot from a session by rebuilding its plan, finding the active stage and
 * joining the legs into one polyline.
 */
@file:JvmName("ActiveRouteExecutionMapSnapshotKt")

package com.example.tripforfun

fun RouteExecutionSessionDto.toActiveRouteExecutionMapSnapshot(): ActiveRouteExecutionMapSnapshot {
    val plan = candidate.toCandidatePlan()
    // If no stage has a matching dayIndex, activeStageTitle stays null.
    val activeStage = plan.stages.firstOrNull { it.dayIndex == activeStageIndex }
    return ActiveRouteExecutionMapSnapshot(
        title = plan.title,
        activeStageTitle = activeStage?.title,
        plannedRoutePoints = plan.toHomePlannedRoutePoints(),
        activeStageIndex = activeStageIndex,
    )
}

// Joins the legs into one polyline, falling back to the leg endpoints when a leg has no usable shape.
private fun CandidatePlan.toHomePlannedRoutePoints(): List<GeoPoint> = buildList {
    legs.forEach { leg ->
        val points = leg.shapePoints.takeIf { it.size >= 2 } ?: listOf(leg.from, leg.to)
        if (isEmpty()) {
            addAll(points)
        } else if (last() != points.first()) {
            add(points.first())
            addAll(points.drop(1))
        } else {
            // A leg that starts where the previous one ended skips its first point, so each joint
            // appears once.
            addAll(points.drop(1))
        }
    }
}.filter(GeoPoint::hasValidCoordinates).dedupeAdjacentHomeRoutePoints()

/**
 * Removes only consecutive repeats, so A,A,B,A becomes A,B,A.
 */
private fun List<GeoPoint>.dedupeAdjacentHomeRoutePoints(): List<GeoPoint> = fold(emptyList()) { acc, point ->
    if (acc.lastOrNull() == point) acc else acc + point
}
