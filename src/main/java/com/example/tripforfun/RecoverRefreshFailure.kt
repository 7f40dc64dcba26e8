package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal suspend fun PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>.recoverRefreshFailure(
    exception: Exception
): Exception? {
    // Every exception gets the same handling: flags are reset and the refresh-failed message is
    // set.
    updateState { markRefreshFailed(this) }
    // Returning null marks the exception as handled.
    return null
}
