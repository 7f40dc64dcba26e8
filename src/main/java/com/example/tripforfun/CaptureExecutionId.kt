/*
 * Stores the current execution session's id, or null if there is none, in executionId.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun captureExecutionId(
    current: TripArchitectUiState,
    executionId: Ref.ObjectRef<String?>,
) {
    executionId.element = current.executionSession?.executionId
}
