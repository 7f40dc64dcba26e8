/*
 * Marks a user id as pending and clears any error message; an id already in the set leaves it
 * unchanged.
 */
package com.example.tripforfun

internal class MarkRequestPending(
    private val cleanUserId: String,
) : suspend (FriendsUiState) -> FriendsUiState {
    override suspend fun invoke(state: FriendsUiState): FriendsUiState = state.copy(
        pendingOperationIds = state.pendingOperationIds + cleanUserId,
        errorMessage = null,
    )
}
