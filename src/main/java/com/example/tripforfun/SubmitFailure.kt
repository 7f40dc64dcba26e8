/*
 * Ends a failed submission: stops loading, clears the inline message and shows an error chosen by
 * the snapshot's sign-up flag rather than this state's.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun AuthUiState.submitFailure(error: Throwable, snapshot: Ref.ObjectRef<AuthUiState>): AuthUiState =
    copy(
        isLoading = false,
        inlineMessage = null,
        dialog = authError(authSubmitFailureMessage(error, isSignUp = snapshot.element.isSignUp)),
    )
