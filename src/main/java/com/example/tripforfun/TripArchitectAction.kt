/*
 * Sealed FlowMVI action set holding one signal: navigate home once execution has started.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface TripArchitectAction : MVIAction {
    data object NavigateToHomeAfterExecutionStarted : TripArchitectAction
}
