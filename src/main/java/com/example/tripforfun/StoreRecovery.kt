/*
 * Handles a store exception by turning off both loading and refreshing and showing the
 * feed-refresh error in the trips area.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal class StoreRecovery {
    suspend operator fun invoke(
        context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        exception: Exception
    ): Exception? {
        context.updateState {
            copy(
                isLoading = false,
                isRefreshing = false,
                tripsErrorMessage = FeedMessage.FeedRefreshFailed
            )
        }
        // Returning null rather than the exception marks it as handled, so the pipeline does not
        // rethrow it.
        return null
    }
}
