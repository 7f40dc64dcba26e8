package com.example.tripforfun

/**
 * Layers of the architect map that the layers sheet can show or hide.
 */
enum class TripArchitectMapLayer {
    STOPS,
    POI,
    WALK_ZONES,
    ROUTE_VARIANTS,
    SEGMENTS,
    COMMUNITY_ROUTES,
    MY_PLACES,
    ROAD_TYPES,
    TERRAIN,
}
