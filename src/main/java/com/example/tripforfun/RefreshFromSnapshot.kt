/*
 * Turns account snapshots into profile refreshes: the returned handler passes each snapshot and
 * its pipeline to refreshFromSnapshot.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal suspend fun ProfileContainer.refreshFromSnapshot(
    scope: PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>,
    authSnapshot: AuthAccountSnapshot,
) {
    // with(scope) makes the pipeline an implicit receiver for the refresh call, alongside the
    // container.
    with(scope) { refresh(accountSnapshot = authSnapshot) }
}

/**
 * What AccountSnapshotCollector does with each account snapshot: refresh the profile from it.
 */
internal fun accountSnapshotHandler(
    container: ProfileContainer,
    pipeline: PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>,
): suspend (AuthAccountSnapshot) -> Unit = { authSnapshot ->
    container.refreshFromSnapshot(pipeline, authSnapshot)
}
