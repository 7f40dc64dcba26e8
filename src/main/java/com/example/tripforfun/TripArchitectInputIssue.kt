package com.example.tripforfun

/**
 * Each value names one trip input that failed validation.
 */
enum class TripArchitectInputIssue {
    INVALID_START_COORDINATES,
    INVALID_DESTINATION_COORDINATES,
    INVALID_WALK_BASE_COORDINATES,
    INVALID_TIME_BUDGET,
    INVALID_WALK_LIMIT,
    INVALID_WALK_RADIUS,
    INVALID_TOTAL_WALK_LIMIT,
    INVALID_OVERNIGHT_COUNT,
}
