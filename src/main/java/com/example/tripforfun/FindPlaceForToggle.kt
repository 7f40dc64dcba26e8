/*
 * Returns the first place whose id matches, or null when none does.
 */
package com.example.tripforfun

internal fun MyTripsUiState.findPlace(placeId: String) =
    places.find { it.place.placeId == placeId }?.place
