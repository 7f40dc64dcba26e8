package com.example.tripforfun

/**
 * Which planner point a map pick sets.
 */
enum class TripArchitectMapPickTarget {
    START,
    DESTINATION,
}
