/*
 * Flags the state as loading and clears any earlier error message.
 */
package com.example.tripforfun

internal fun markRefreshing(state: ProfileUiState): ProfileUiState {
    return state.copy(
        isLoading = true,
        errorMessage = null,
    )
}
