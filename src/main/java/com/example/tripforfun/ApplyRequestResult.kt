/*
 * Folds a relationship result into the UI state: on success the matching search entry takes the
 * new presence and status, and in both cases that user's pending mark is cleared.
 */
package com.example.tripforfun

internal class ApplyRequestResult(
    private val result: Result<FriendRelationship>,
    private val cleanUserId: String,
) : suspend (FriendsUiState) -> FriendsUiState {
    override suspend fun invoke(state: FriendsUiState): FriendsUiState = result
        .fold(
            onSuccess = { relationship ->
                state.copy(
                    userSearchResults = state.userSearchResults.map { result ->
                        if (result.userId == cleanUserId) {
                            result.copy(
                                presence = relationship.presence,
                                relationship = relationship.status,
                            )
                        } else {
                            result
                        }
                    },
                    pendingOperationIds = state.pendingOperationIds - cleanUserId,
                )
            },
            onFailure = {
                state.copy(pendingOperationIds = state.pendingOperationIds - cleanUserId)
            },
        )
}
