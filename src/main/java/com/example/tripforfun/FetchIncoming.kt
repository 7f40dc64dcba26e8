/*
 * Asks the container's repository for the incoming friend requests page.
 */
package com.example.tripforfun

import kotlin.Result

internal suspend fun fetchIncoming(container: FriendsContainer): Result<FriendRequestsPage> =
    container.repository.listIncomingRequests()
