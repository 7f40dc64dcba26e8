/*
 * Kinds of route start: an exact point, nearby parking or the user's current location.
 */
package com.example.tripforfun

enum class StartAnchorType {
    EXACT_POINT,
    NEARBY_PARKING,
    CURRENT_LOCATION
}
