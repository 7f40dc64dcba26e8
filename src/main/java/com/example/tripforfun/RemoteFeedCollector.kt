/*
 * Forwards each emitted list of remote trip summaries to the feed store as a RemoteFeedChanged
 * intent through the pipeline context.
 */
package com.example.tripforfun

import kotlinx.coroutines.flow.FlowCollector
import pro.respawn.flowmvi.api.PipelineContext

internal class RemoteFeedCollector(
    private val context: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
) : FlowCollector<List<RemoteTripSummary>> {
    override suspend fun emit(value: List<RemoteTripSummary>) {
        context.intent(SharedFeedIntent.RemoteFeedChanged(value))
    }
}
