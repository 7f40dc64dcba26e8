/*
 * Stores the given auth state in the shared reference, overwriting any earlier value.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal suspend fun captureSnapshot(state: AuthUiState, snapshot: Ref.ObjectRef<AuthUiState>) {
    snapshot.element = state
}
