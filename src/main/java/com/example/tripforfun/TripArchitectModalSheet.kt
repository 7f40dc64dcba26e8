/*
 * Identifies which modal sheet is shown: criteria or layers.
 */
package com.example.tripforfun

enum class TripArchitectModalSheet {
    CRITERIA,
    LAYERS,
}
