package com.example.tripforfun

/**
 * Only the update error is cleared; everything else is kept.
 */
internal class StoreLambda4Reset2 :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        updateError = null,
    )
}
