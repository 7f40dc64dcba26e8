/*
 * Immutable sheet state for one trip; the defaults mean it is loading, with no users, zero count
 * and no error.
 */
package com.example.tripforfun

data class FeedReactionUsersSheetState(
    val tripId: String,
    val title: String,
    val totalCount: Int = 0,
    val users: List<FeedReactionUserItem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: FeedMessage? = null
)
