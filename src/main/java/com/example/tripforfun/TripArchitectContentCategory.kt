/*
 * Fixed set of content categories, covering place types plus feed, community and segments
 * listings.
 */
package com.example.tripforfun

enum class TripArchitectContentCategory {
    NEARBY,
    SCENIC_ROUTES,
    WALK_ZONES,
    CAFES,
    CASTLES,
    NATURE,
    LAKES,
    VIEWPOINTS,
    TOWNS,
    FAMILY,
    FEED,
    MY_PLACES,
    COMMUNITY,
    SEGMENTS
}
