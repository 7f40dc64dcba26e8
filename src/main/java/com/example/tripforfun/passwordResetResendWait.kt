/*
 * Replaces only the dialog with a wait message that counts to the resend time read from the
 * snapshot, leaving all other state fields unchanged.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun passwordResetResendWait(
    state: AuthUiState,
    snapshot: Ref.ObjectRef<AuthUiState>,
    nowMillis: Long
): AuthUiState =
    state.copy(
        dialog = authWait(
            passwordResetWaitMessage(
                untilMillis = snapshot.element.passwordResetResendAvailableAtMillis,
                nowMillis = nowMillis
            )
        )
    )
