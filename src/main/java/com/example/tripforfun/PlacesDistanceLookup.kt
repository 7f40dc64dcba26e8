/*
 * Unwraps the fetched places, rethrowing any stored failure, and returns them with distances from
 * the container's last place location.
 */
package com.example.tripforfun

import kotlinx.coroutines.CoroutineScope

internal class PlacesDistanceLookup(
    private val placesResult: Result<List<PublicPlaceFeedItem>>,
    private val container: SharedFeedContainer
) : suspend (CoroutineScope) -> List<PublicPlaceFeedItem> {
    override suspend fun invoke(scope: CoroutineScope): List<PublicPlaceFeedItem> =
        placesResult.getOrThrow().withDistanceFrom(container.lastPlaceLocation)
}
