/*
 * Copies a DisplayNameChanged intent's value into the display-name input and clears that field's
 * error.
 */
package com.example.tripforfun

internal class StoreLambda4DisplayName(
    private val intent: AppShellIntent,
) : (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState {
        val effectiveIntent = intent
        // Any other intent kind makes this cast throw.
        return state.copy(
            displayNameInput = (effectiveIntent as AppShellIntent.DisplayNameChanged).value,
            displayNameError = null,
        )
    }
}
