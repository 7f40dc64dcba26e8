package com.example.tripforfun

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val routingRepository: TripArchitectRoutePreviewRepository,
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    private val tripArchitectDiagnosticAtByKey = mutableMapOf<String, Long>()

    private suspend fun refreshRoutePreviewIfPossible(
        pipeline: PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>,
    ) {
        // Runs before the state snapshot so the waypoints read below include the resolved anchor.
        resolveCurrentAnchorForPreview(pipeline)

        var waypoints = emptyList<GeoPoint>()
        var request: PlannerRequest? = null
        var requestKey: String? = null
        var rerollToken: String? = null
        var hasRenderablePreview = false
        // All inputs are read in one withState so they come from the same state.
        pipeline.withState {
            waypoints = routeWaypoints()
            request = routePlannerRequest()
            requestKey = previousRoutePreviewKey
            rerollToken = currentRerollToken
            hasRenderablePreview = hasRenderableRoutePreview()
        }

        // Fewer than two waypoints cannot form a route.
        if (waypoints.size < 2) {
            pipeline.updateState {
                clearRoutePreview()
            }
            return
        }

        val finalRequest = requireNotNull(request)
        val baseRequestKey = routePreviewBaseRequestKey(waypoints, finalRequest)
        val requestChanged = requestKey != baseRequestKey
        // A reroll token only applies to the request it was issued for.
        val effectiveRerollToken = rerollToken.takeUnless { requestChanged }

        // Same request with a preview already drawn: only mark it current and skip the routing
        // call.
        if (!requestChanged && effectiveRerollToken == rerollToken && hasRenderablePreview) {
            pipeline.updateState {
                markRoutePreviewCurrent()
            }
            return
        }

        // The request key and token are recorded before the call so the next refresh compares
        // against this request.
        pipeline.updateState {
            applyRoutePreviewRequest(
                rerollToken = effectiveRerollToken,
                requestChanged = requestChanged,
                requestKey = baseRequestKey,
            )
        }
        val previewResult = withContext(Dispatchers.IO) {
            runCatching {
                routingRepository.calculatePreviewRoute(
                    waypoints = waypoints,
                    request = finalRequest,
                    rerollToken = effectiveRerollToken,
                )
            }
        }
        // runCatching also catches coroutine cancellation, so it is rethrown here rather than
        // reported as a failure or stored as a preview result.
        previewResult.exceptionOrNull()?.let {
            if (it is CancellationException) throw it
        }
        previewResult.exceptionOrNull()?.let {
            pipeline.reportTripArchitectFailure(
                surface = TripArchitectDiagnosticsSurface.RoutePreview,
                throwable = it,
                metadata = mapOf(
                    "operation" to "route_preview",
                    "waypoints" to waypoints.size.toString(),
                    "mode" to finalRequest.mode.name,
                    "vehicleProfile" to finalRequest.vehicleProfile.name,
                    "adventureRoadPreference" to finalRequest.adventureRoadPreference.name,
                ),
                diagnosticsDataSource = diagnosticsDataSource,
                diagnosticAtByKey = tripArchitectDiagnosticAtByKey,
            )
        }
        // The result is applied with its request key, on success or failure.
        pipeline.updateState {
            applyRoutePreviewResult(
                requestKey = baseRequestKey,
                previewResult = previewResult,
            )
        }
    }

}
