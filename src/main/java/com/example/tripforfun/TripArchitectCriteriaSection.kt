/*
 * Names the planning criteria groups, in a fixed declaration order.
 */
package com.example.tripforfun

enum class TripArchitectCriteriaSection {
    DISCOVERY,
    TIME_AND_STOPS,
    ROAD_PREFERENCES,
    CONTENT_PREFERENCES,
    WALK_PREFERENCES,
    SEGMENT_USAGE
}
