/*
 * Follows the auth repository's account snapshot flow for the profile store and feeds each
 * snapshot to a handler built from the container and the pipeline.
 */
package com.example.tripforfun

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import pro.respawn.flowmvi.api.PipelineContext

class AccountSnapshotCollector(
    private val container: ProfileContainer,
    private val pipeline: PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // collectLatest cancels a handler run that has not finished when a newer snapshot arrives.
        container.authRepo.accountSnapshotFlow().collectLatest(
            accountSnapshotHandler(container, pipeline)
        )
    }
}
