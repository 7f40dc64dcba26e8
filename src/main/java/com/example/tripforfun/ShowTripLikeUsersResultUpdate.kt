/*
 * Applies the outcome of loading a trip's like users to the open likes sheet and always ends its
 * loading flag.
 */
package com.example.tripforfun

internal class ShowTripLikeUsersResultUpdate(
    private val cleanTripId: String,
    private val result: Result<FeedReactionUsersPage>
) {
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState {
        // Ignore results for a sheet that has since been closed or switched to another trip
        val currentSheet = state.likeUsersSheet?.takeIf { it.tripId == cleanTripId }
            ?: return state
        // On success, users and total count are filled and any earlier error is cleared; on
        // failure, the users already in the sheet stay and the likes-load error is set.
        return result.fold(
            onSuccess = { page ->
                state.copy(
                    likeUsersSheet = currentSheet.copy(
                        isLoading = false,
                        users = page.users,
                        totalCount = page.totalCount,
                        errorMessage = null
                    )
                )
            },
            onFailure = {
                state.copy(
                    likeUsersSheet = currentSheet.copy(
                        isLoading = false,
                        errorMessage = FeedMessage.LikesLoadFailed
                    )
                )
            }
        )
    }
}
