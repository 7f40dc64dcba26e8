package com.example.tripforfun

import kotlin.jvm.internal.Ref

/**
 * The sign-up or sign-in wording depends on the snapshot, not this receiver.
 */
private fun AuthUiState.submitFailure(error: Throwable, snapshot: Ref.ObjectRef<AuthUiState>): AuthUiState =
    copy(
        isLoading = false,
        message = null,
        error = authError(error.authSubmitFailureMessage(isSignUp = snapshot.element.isSignUp)),
    )
