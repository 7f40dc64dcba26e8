/*
 * Ends a failed reset request by clearing loading and inline text, showing a dialog built from the
 * error, and storing the cooldown. A cooldown of 0 keeps the snapshot's resend time, while 90000
 * sets both fields to 90000.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun requestPasswordResetFailed(
    state: AuthUiState,
    cooldownUntilMillis: Long,
    requestSnapshot: Ref.ObjectRef<AuthUiState>,
    error: Throwable
): AuthUiState {
    return state.copy(
        // Without a server cooldown the previous resend time is kept
        passwordResetResendAvailableAtMillis = cooldownUntilMillis.takeIf { it > 0L }
            ?: requestSnapshot.element.passwordResetResendAvailableAtMillis,
        passwordResetCooldownUntilMillis = cooldownUntilMillis,
        isLoading = false,
        inlineMessage = null,
        dialog = authError(passwordResetFailureMessage(error))
    )
}
