/*
 * Handles a pipeline exception by switching off the loading and refreshing flags, dropping every
 * pending operation id and setting the load-failed message.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

private class LoadFailureRecovery : suspend (PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>, Exception) -> Exception? {
    override suspend fun invoke(
        context: PipelineContext<FriendsUiState, FriendsIntent, FriendsAction>,
        throwable: Exception,
    ): Exception? {
        context.updateState {
            copy(
                isLoading = false,
                isRefreshing = false,
                pendingOperationIds = emptySet(),
                errorMessage = FriendsMessage.LoadFailed,
            )
        }
        // The error is handled here, so it is not passed on
        return null
    }
}
