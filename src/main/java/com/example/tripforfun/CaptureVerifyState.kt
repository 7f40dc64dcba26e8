/*
 * Records the auth state into the shared reference, replacing whatever it held.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal suspend fun captureVerifyState(state: AuthUiState, snapshot: Ref.ObjectRef<AuthUiState>) {
    snapshot.element = state
}
