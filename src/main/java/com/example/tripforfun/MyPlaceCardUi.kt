/*
 * Pairs a stored place with its publish state and optional sync failure.
 */
package com.example.tripforfun

data class MyPlaceCardUi(
    val place: MyPlaceEntity,
    val publishState: String?,
    val publishError: TripSyncFailure?
)
