/*
 * Passes the trimmed display-name input and the saving flag from state to two callbacks.
 */
package com.example.tripforfun

/**
 * The name callback runs first, then the saving callback.
 */
internal fun displayNameCapture(
    onName: (String) -> Unit,
    onSaving: (Boolean) -> Unit,
): suspend (AppShellUiState) -> Unit =
    {
        onName(it.displayNameInput.trim())
        onSaving(it.isSavingDisplayName)
    }
