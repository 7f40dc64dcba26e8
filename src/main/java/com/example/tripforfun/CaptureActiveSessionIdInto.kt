package com.example.tripforfun

import kotlin.jvm.internal.Ref

/** Reads the currently active session id into [currentSessionId]. */
internal fun captureActiveSessionIdInto(currentSessionId: Ref.ObjectRef<String?>): (TripArchitectUiState) -> Unit = { withState -> currentSessionId.element = withState.activeSessionId }
