/*
 * Returns a copy showing the captured validation message as the session error, clearing any
 * session message.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun applyValidationMessage(
    uiState: TripArchitectUiState,
    validationMessage: Ref.ObjectRef<TripArchitectMessage?>
): TripArchitectUiState {
    return uiState.copy(
        sessionMessage = null,
        sessionError = validationMessage.element
    )
}
