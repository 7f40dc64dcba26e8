/*
 * Writes the active session id and a caller-found suggestion into Ref holders instead of returning
 * them.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun TripArchitectUiState.selectSuggestion(
    activeSessionIdRef: Ref.ObjectRef<String?>,
    suggestionRef: Ref.ObjectRef<TripArchitectSuggestion?>,
    findSuggestion: TripArchitectUiState.() -> TripArchitectSuggestion?,
) {
    activeSessionIdRef.element = activeSessionId
    // The lookup runs with this state as its receiver.
    suggestionRef.element = findSuggestion()
}
