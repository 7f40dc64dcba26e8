/*
 * Adds an operation id to the pending ids and clears any error message.
 */
package com.example.tripforfun

internal fun addPendingOperation(
    state: FriendsUiState,
    cleanOperationId: String,
): FriendsUiState {
    return state.copy(
        pendingOperationIds = state.pendingOperationIds + cleanOperationId,
        errorMessage = null,
    )
}
