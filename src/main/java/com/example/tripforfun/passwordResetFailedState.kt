/*
 * Builds the state after a failed reset send: loading stops, inline text clears and an error
 * dialog shows the message derived from the error.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun passwordResetFailedState(
    state: AuthUiState,
    cooldownUntilMillis: Long,
    snapshot: Ref.ObjectRef<AuthUiState>,
    error: Throwable
): AuthUiState {
    // Without an active cooldown, keep the resend time from the snapshot
    val nextCooldown = cooldownUntilMillis.takeIf { it > 0L }
        ?: snapshot.element.passwordResetResendAvailableAtMillis

    // The cooldown end is stored as given, even when zero, while the resend time may come from the
    // snapshot; e.g. cooldown 0 with snapshot resend 5000 keeps 5000.
    return state.copy(
        passwordResetResendAvailableAtMillis = nextCooldown,
        passwordResetCooldownUntilMillis = cooldownUntilMillis,
        isLoading = false,
        inlineMessage = null,
        dialog = authError(passwordResetFailureMessage(error))
    )
}
