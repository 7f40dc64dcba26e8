package com.example.tripforfun

/**
 * Visible only in this file; carries the trip and place lists as one value.
 */
private data class FeedRenderLists(
    val trips: List<RemoteTripSummary>,
    val places: List<PublicPlaceFeedItem>
)
