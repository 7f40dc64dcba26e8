/*
 * Copies the session id, the confirmed request and the basket items into references the caller
 * owns, so all three come from the same state.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun TripArchitectUiState.captureGenerationInputs(
    sessionId: Ref.ObjectRef<String?>,
    request: Ref.ObjectRef<PlannerRequest?>,
    basketSnapshot: Ref.ObjectRef<List<TripBasketItem>>,
) {
    sessionId.element = activeSessionId
    request.element = confirmedRequest
    basketSnapshot.element = basketItems
}
