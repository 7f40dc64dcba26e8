/*
 * Stores the current auth state in the shared snapshot so later reset steps can read it.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun requestPasswordResetCapture(
    state: AuthUiState,
    requestSnapshot: Ref.ObjectRef<AuthUiState>
) {
    requestSnapshot.element = state
}
