package com.example.tripforfun

// Adds the distance from the last place location to each loaded place
internal class PlacesWithDistance(
    private val placesResult: Result<*>,
    private val container: SharedFeedContainer,
) {
    /**
     * getOrThrow rethrows a failed result; the cast checks only for a List, not its elements.
     */
    operator fun invoke(): List<PublicPlaceFeedItem> =
        @Suppress("UNCHECKED_CAST")
        (placesResult.getOrThrow() as List<PublicPlaceFeedItem>)
            .withDistanceFrom(container.lastPlaceLocation)
}
