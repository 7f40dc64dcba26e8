/*
 * Bundles a trip, its statistics and its publish status into one value.
 */
package com.example.tripforfun

data class EditResult(
    val trip: TripInfo,
    val statistics: TripStatistics,
    val publishStatus: PublishStatus
)
