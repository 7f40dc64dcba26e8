/*
 * Groups a label resource id, an icon string and an optional trip type (the trip type may be
 * null).
 */
package com.example.tripforfun

private data class FeedTripTypeFilter(
    val labelResId: Int,
    val tripType: TripType?,
    val icon: String
)
