/*
 * Distance filter options, each with a label and an upper bound in meters.
 */
package com.example.tripforfun

enum class PublicPlaceDistanceFilter(
    val label: String,
    val maxMeters: Double?,
) {
    NEARBY(
        label = "Salia",
        maxMeters = 3000.0,
    ),
    TEN_KM(
        label = "10 km",
        maxMeters = 10_000.0,
    ),
    FIFTY_KM(
        label = "50 km",
        maxMeters = 50_000.0,
    ),
    HUNDRED_KM(
        label = "100 km",
        maxMeters = 100_000.0,
    ),
    ALL_LITHUANIA(
        label = "Visa Lietuva",
        maxMeters = null,
    ),
}
