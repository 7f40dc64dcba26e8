/*
 * Writes each state it receives into the shared reference, overwriting whatever was stored before.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private class SnapshotCapture(
    private val value: Ref.ObjectRef<SharedFeedUiState>
) {
    operator fun invoke(state: SharedFeedUiState) {
        value.element = state
    }
}
