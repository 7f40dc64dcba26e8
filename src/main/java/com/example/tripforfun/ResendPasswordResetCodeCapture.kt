/*
 * Records the current state in the snapshot before a resend, as the request capture does.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun resendPasswordResetCodeCapture(
    state: AuthUiState,
    requestSnapshot: Ref.ObjectRef<AuthUiState>
) {
    requestSnapshot.element = state
}
