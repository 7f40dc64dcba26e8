/*
 * Pairs a trip id and remote preview with a sync state string and nullable error.
 */
package com.example.tripforfun

data class PendingFeedTrip(
    val tripId: String,
    val preview: RemoteTripSummary,
    val syncState: String,
    val syncError: TripSyncFailure?
)
