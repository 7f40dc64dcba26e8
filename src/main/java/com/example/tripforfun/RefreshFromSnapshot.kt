package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

private suspend fun ProfileContainer.refreshFromSnapshot(
    scope: PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>,
    authSnapshot: AuthAccountSnapshot,
) {
    // Runs the full refresh with the snapshot the caller already holds.
    refresh(scope, accountSnapshot = authSnapshot)
}
