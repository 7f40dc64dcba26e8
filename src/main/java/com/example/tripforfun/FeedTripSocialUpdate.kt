package com.example.tripforfun

/**
 * Social counters for one trip plus a version; nothing here compares versions. [deleted] marks a trip deleted from
 * its detail, whose card the feed drops.
 */
data class FeedTripSocialUpdate(
    val tripId: String,
    val social: FeedSocialDto,
    val version: Long,
    val deleted: Boolean = false,
)
