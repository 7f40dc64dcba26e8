/*
 * Forwards the search query to the repository's friend list lookup.
 */
package com.example.tripforfun

import kotlin.Result

internal suspend fun fetchFriends(
    container: FriendsContainer,
    query: String,
): Result<FriendsPage> = container.repository.listFriends(query = query)
