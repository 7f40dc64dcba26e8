/*
 * Returns a copy whose dialog asks for a name, other fields unchanged.
 */
package com.example.tripforfun

internal fun AuthUiState.enterNameError(): AuthUiState =
    copy(dialog = authError(AuthMessage.EnterName))
