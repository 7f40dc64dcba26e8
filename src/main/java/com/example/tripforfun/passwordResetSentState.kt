/*
 * Records a successful reset send: stores the sent count, the resend time and the cooldown end,
 * stops loading and shows an inline success message.
 */
package com.example.tripforfun

internal fun passwordResetSentState(
    state: AuthUiState,
    nextAvailableAtMillis: Long,
    cooldownUntilMillis: Long,
    sentCount: Int
): AuthUiState {
    // A positive cooldown end picks the cooldown variant; zero or negative picks the plain success
    // message.
    val message = if (cooldownUntilMillis > 0L) {
        AuthMessage.ResendCodeSuccessCooldown
    } else {
        AuthMessage.ResendCodeSuccess
    }

    return state.copy(
        passwordResetCodeSentCount = sentCount,
        passwordResetResendAvailableAtMillis = nextAvailableAtMillis,
        passwordResetCooldownUntilMillis = cooldownUntilMillis,
        isLoading = false,
        inlineMessage = message,
        dialog = null
    )
}
