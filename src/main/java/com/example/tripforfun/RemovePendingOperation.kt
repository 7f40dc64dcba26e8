/*
 * Drops an operation id from the pending ids and keeps the error message.
 */
package com.example.tripforfun

internal fun removePendingOperation(
    state: FriendsUiState,
    cleanOperationId: String,
): FriendsUiState {
    return state.copy(pendingOperationIds = state.pendingOperationIds - cleanOperationId)
}
