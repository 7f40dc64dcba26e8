package com.example.tripforfun

/**
 * Only the error changes, and all entered fields are left untouched.
 */
private fun AuthUiState.fullCodeError(): AuthUiState =
    copy(error = authError(AuthMessage.EnterFullVerificationCode))
