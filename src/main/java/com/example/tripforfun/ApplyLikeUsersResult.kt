/*
 * Folds a liked-users fetch into the detail state: the open sheet takes the page's count and
 * users, or shows the load-failed message, and stops loading either way.
 */
package com.example.tripforfun

internal fun FeedTripDetailUiState.applyLikeUsersResult(
    cleanTripId: String,
    result: Result<FeedReactionUsersPage>,
): FeedTripDetailUiState {
    // The sheet was closed or now shows another trip; drop the stale result.
    if (likeUsersSheet?.tripId != cleanTripId) return this

    // The guard leaves this non-null, since cleanTripId cannot be null, so the safe calls below
    // always copy it.
    val currentSheet = likeUsersSheet
    return if (result.isSuccess) {
        val page = result.getOrThrow()
        copy(
            likeUsersSheet = currentSheet?.copy(
                totalCount = page.totalCount,
                users = page.users,
                isLoading = false,
                errorMessage = null,
            ),
        )
    } else {
        copy(
            likeUsersSheet = currentSheet?.copy(
                isLoading = false,
                errorMessage = FeedMessage.LikesLoadFailed,
            ),
        )
    }
}
