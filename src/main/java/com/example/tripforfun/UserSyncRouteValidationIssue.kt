/*
 * Enumerates the distinct route validation failures, from an empty route to a time-delta count
 * mismatch.
 */
package com.example.tripforfun

enum class UserSyncRouteValidationIssue {
    EMPTY_ROUTE,
    TOO_FEW_POINTS,
    INVALID_COORDINATE,
    NON_POSITIVE_TIMESTAMP,
    NON_INCREASING_TIMESTAMP,
    INVALID_GEOMETRY,
    INVALID_ROUTE_ACTIVITY,
    TIME_DELTA_COUNT_MISMATCH,
}
