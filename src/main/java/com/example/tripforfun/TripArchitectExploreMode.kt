package com.example.tripforfun

/**
 * Kinds of content the explore mode can present.
 */
enum class TripArchitectExploreMode {
    PLACES,
    ROUTES,
    SEGMENTS,
    WALK_ZONES,
    VARIANTS,
    AI_SUGGESTIONS,
}
