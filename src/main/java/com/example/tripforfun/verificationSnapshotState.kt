/*
 * Stores the given state in the snapshot reference, replacing its previous element.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun verificationSnapshotState(state: AuthUiState, snapshot: Ref.ObjectRef<AuthUiState>) {
    snapshot.element = state
}
