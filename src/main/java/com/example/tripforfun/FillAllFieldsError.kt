/*
 * Returns a copy whose dialog says all fields must be filled.
 */
package com.example.tripforfun

internal fun AuthUiState.fillAllFieldsError(): AuthUiState =
    copy(dialog = authError(AuthMessage.FillAllFields))
