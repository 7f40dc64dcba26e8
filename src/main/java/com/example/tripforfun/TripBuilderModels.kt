/*
 * Checks a planner request against the fields its planning mode needs and returns a list of
 * issues. An empty list means the request is ready to plan. All checks read the normalized copy,
 * not the raw request.
 */
package com.example.tripforfun

fun PlannerRequest.validationIssues(): List<PlannerRequestIssue> {
    val normalized = normalized()
    val issues = mutableListOf<PlannerRequestIssue>()

    // A start counts as set by an explicit from-location or by choosing the current location.
    val hasStartAnchor = normalized.fromLocation != null || normalized.startAnchorType == StartAnchorType.CURRENT_LOCATION
    // Walk-only accepts a dedicated walk base and falls back to the start location or current
    // location.
    val hasWalkBase = normalized.walkBaseLocation != null || normalized.fromLocation != null || normalized.startAnchorType == StartAnchorType.CURRENT_LOCATION
    // A blank direction area does not count as a goal.
    val hasDirectionGoal = normalized.toLocation != null || !normalized.directionArea.isNullOrBlank()

    when (normalized.mode) {
        PlannerMode.DRIVE_WALK -> {
            if (!hasStartAnchor) issues += PlannerRequestIssue.MISSING_START_LOCATION
            if (!hasDirectionGoal) issues += PlannerRequestIssue.MISSING_DESTINATION_OR_DIRECTION
        }
        PlannerMode.WALK_ONLY -> {
            if (!hasWalkBase) issues += PlannerRequestIssue.MISSING_WALK_BASE
        }
        PlannerMode.OVERNIGHT_FIRST -> {
            if (!hasStartAnchor) issues += PlannerRequestIssue.MISSING_START_LOCATION
            if (!hasDirectionGoal) issues += PlannerRequestIssue.MISSING_DESTINATION_OR_DIRECTION
            // The night count is only checked when an overnight stay is required.
            if (normalized.overnightRequired && normalized.overnightNightCount <= 0) {
                issues += PlannerRequestIssue.INVALID_OVERNIGHT_COUNT
            }
        }
    }

    // A null budget means no limit and is not an issue.
    if (normalized.timeBudgetMinutes != null && normalized.timeBudgetMinutes <= 0) {
        issues += PlannerRequestIssue.INVALID_TIME_BUDGET
    }
    // Overnight-first skips the walk-limit check, so zero or negative maxWalkMinutes passes there.
    if (normalized.maxWalkMinutes <= 0 && normalized.mode != PlannerMode.OVERNIGHT_FIRST) {
        issues += PlannerRequestIssue.INVALID_WALK_LIMIT
    }

    return issues.distinct()
}

fun PlannerRequest.isReadyToPlan(): Boolean = validationIssues().isEmpty()
