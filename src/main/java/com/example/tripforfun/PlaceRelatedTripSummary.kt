/*
 * Trip entry for a place: key, nullable trip id, title, author name and contribution count.
 */
package com.example.tripforfun

internal data class PlaceRelatedTripSummary(
    val key: String,
    val tripId: String?,
    val title: String,
    val authorName: String,
    val contributionCount: Int,
)
