/*
 * Replaces only the dialog with a wait message that counts to the cooldown end read from the
 * snapshot, not from the state passed in.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun passwordResetCooldownWait(
    state: AuthUiState,
    snapshot: Ref.ObjectRef<AuthUiState>,
    nowMillis: Long
): AuthUiState =
    state.copy(
        dialog = authWait(
            passwordResetWaitMessage(
                untilMillis = snapshot.element.passwordResetCooldownUntilMillis,
                nowMillis = nowMillis
            )
        )
    )
