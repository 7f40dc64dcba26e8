package com.example.tripforfun

/**
 * Only the screen message is cleared; everything else is kept.
 */
internal class StoreLambda4Reset2 :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        screenMessage = null,
    )
}
