/*
 * Six vehicle profiles, from standard car through off-road to walk-only and none.
 */
package com.example.tripforfun

enum class VehicleProfile {
    STANDARD_CAR,
    SUV,
    SUV_4X4,
    OFFROAD,
    WALK_ONLY,
    NONE
}
