/*
 * Copies the active session id from a UI state into the shared holder, overwriting the previous
 * value, even with null.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

class ActiveSessionIdCapture(
    private val currentSessionId: Ref.ObjectRef<String?>,
) {
    operator fun invoke(withState: TripArchitectUiState) {
        currentSessionId.element = withState.activeSessionId
    }
}
