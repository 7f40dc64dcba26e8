package com.example.tripforfun

/**
 * Carries the trip and place lists as one value.
 */
internal data class FeedRenderLists(
    val trips: List<RemoteTripSummary>,
    val places: List<PublicPlaceFeedItem>
)
