/*
 * Builds a cooldown wait state: the resend time and the cooldown end both become the given
 * deadline, and a wait dialog shows the message.
 */
package com.example.tripforfun

internal fun passwordResetCooldownDialog(
    state: AuthUiState,
    cooldownUntilMillis: Long,
    nowMillis: Long
): AuthUiState {
    val message = passwordResetWaitMessage(cooldownUntilMillis, nowMillis)
    return state.copy(
        passwordResetResendAvailableAtMillis = cooldownUntilMillis,
        passwordResetCooldownUntilMillis = cooldownUntilMillis,
        dialog = authWait(message)
    )
}
