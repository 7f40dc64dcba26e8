package com.example.tripforfun

/**
 * Social counters for one trip plus a version; nothing here compares versions.
 */
data class FeedTripSocialUpdate(
    val tripId: String,
    val social: FeedSocialDto,
    val version: Long,
)
