/*
 * Copies the active session id into a reference holder that the caller provides.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun TripArchitectUiState.captureActiveSessionId(sessionId: Ref.ObjectRef<String?>) {
    sessionId.element = activeSessionId
}
