/*
 * Starts the friends, incoming and outgoing fetches as sibling coroutines in one scope and waits
 * for all three before returning.
 */
package com.example.tripforfun

import kotlin.Result
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads the three lists in parallel.
internal suspend fun fetchAll(
    container: FriendsContainer,
    query: String,
): Triple<
        Result<FriendsPage>,
        Result<FriendRequestsPage>,
        Result<FriendRequestsPage>,
> =
    coroutineScope {
        val friends = async { fetchFriends(container, query) }
        val incoming = async { fetchIncoming(container) }
        val outgoing = async { fetchOutgoing(container) }
        // Awaiting in this fixed order puts friends, incoming and outgoing in the Triple positions
        // that match refreshApplyResults' parameters.
        Triple(friends.await(), incoming.await(), outgoing.await())
    }
