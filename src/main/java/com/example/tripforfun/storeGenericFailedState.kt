package com.example.tripforfun

/**
 * Leaves message unchanged, unlike the other failure states, which clear it.
 */
internal fun storeGenericFailedState(state: AuthUiState): AuthUiState =
    state.copy(
        isLoading = false,
        dialog = authError(AuthMessage.GenericAuthFailed)
    )
