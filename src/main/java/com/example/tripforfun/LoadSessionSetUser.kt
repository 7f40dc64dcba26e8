/*
 * Stores the session user id in the feed state; a null id clears it.
 */
package com.example.tripforfun

internal class LoadSessionSetUser(private val userId: String?) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState = state.copy(currentUserId = userId)
}
