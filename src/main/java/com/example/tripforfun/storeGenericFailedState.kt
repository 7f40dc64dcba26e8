package com.example.tripforfun

/**
 * Like the other failure states, clears the message, so no stale text stays under the dialog.
 */
internal fun storeGenericFailedState(state: AuthUiState): AuthUiState =
    state.copy(
        isLoading = false,
        inlineMessage = null,
        dialog = authError(AuthMessage.GenericAuthFailed)
    )
