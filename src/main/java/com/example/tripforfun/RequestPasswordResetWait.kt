/*
 * Shows a wait dialog whose text comes from the snapshot's cooldown end and the given time, not
 * from the current state's cooldown.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun requestPasswordResetWait(
    state: AuthUiState,
    requestSnapshot: Ref.ObjectRef<AuthUiState>,
    nowMillis: Long
): AuthUiState {
    val text = passwordResetWaitMessage(
        requestSnapshot.element.passwordResetCooldownUntilMillis,
        nowMillis
    )
    return state.copy(dialog = authWait(text))
}
