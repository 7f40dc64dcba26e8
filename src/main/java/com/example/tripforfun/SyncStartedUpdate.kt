/*
 * Reducer that marks the user-data sync as running and clears any earlier error message.
 */
package com.example.tripforfun

class SyncStartedUpdate : suspend (ProfileUiState) -> ProfileUiState {

    override suspend fun invoke(
        state: ProfileUiState
    ): ProfileUiState = state.copy(isSyncingUserData = true, errorMessage = null)
}
