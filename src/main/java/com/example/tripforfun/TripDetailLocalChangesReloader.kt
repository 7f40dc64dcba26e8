/*
 * Reloads the trip through the container with showLoading set to false, using the pipeline context
 * captured at construction and discarding the list argument it is called with.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

internal class TripDetailLocalChangesReloader(
    private val container: TripDetailContainer,
    private val context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>,
) : suspend (List<Any?>) -> Unit {
    override suspend operator fun invoke(ignored: List<Any?>) {
        container.loadTrip(this.context, showLoading = false)
    }
}
