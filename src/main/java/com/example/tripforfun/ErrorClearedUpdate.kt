/*
 * Closes the display-name prompt and discards its input, saving flag and error.
 */
package com.example.tripforfun

internal val errorClearedUpdate: suspend (AppShellUiState) -> AppShellUiState = {
    it.copy(
        needsDisplayName = false,
        displayNameInput = "",
        isSavingDisplayName = false,
        displayNameError = null,
    )
}
