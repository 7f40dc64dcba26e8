/*
 * Unwraps a fetched place, rethrowing any stored failure, and adds its distance from the
 * container's last place location through the one-item list helper.
 */
package com.example.tripforfun

import kotlinx.coroutines.CoroutineScope

internal class DetailedPlaceLookup(
    private val result: Result<PublicPlaceFeedItem>,
    private val container: SharedFeedContainer
) : suspend (CoroutineScope) -> PublicPlaceFeedItem {
    override suspend fun invoke(scope: CoroutineScope): PublicPlaceFeedItem =
        listOf(result.getOrThrow()).withDistanceFrom(container.lastPlaceLocation).single()
}
