/*
 * Asks the container's repository for the outgoing friend requests page.
 */
package com.example.tripforfun

import kotlin.Result

internal suspend fun fetchOutgoing(container: FriendsContainer): Result<FriendRequestsPage> =
    container.repository.listOutgoingRequests()
