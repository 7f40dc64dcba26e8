/*
 * Turns any caught exception into the failed-load state and returns null in place of the
 * exception.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

private suspend fun recoverLoadFailure(
  context: PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>,
  e: Exception,
): Exception? {
  context.updateState { loadFailedState(this) }
  return null
}
