/*
 * Copies the state's readiness flag, planner request, active session id and draft validation
 * message into Ref holders, so the caller can read them after this returns.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun captureDraftInputs(
    state: TripArchitectUiState,
    canSave: Ref.BooleanRef,
    request: Ref.ObjectRef<PlannerRequest?>,
    sessionId: Ref.ObjectRef<String?>,
    validationMessage: Ref.ObjectRef<TripArchitectMessage?>
) {
    canSave.element = state.isReadyToConfirm
    request.element = state.plannerRequest
    sessionId.element = state.activeSessionId
    validationMessage.element = state.draftValidationMessage()
}
