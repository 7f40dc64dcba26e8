/*
 * Turns waypoints and planner settings into a route preview by asking a remote route-calculation
 * source. calculatePreviewRoute checks the waypoints locally and builds a request DTO carrying the
 * costing, the locale and every planner preference. It sends that request with a per-call request
 * ID and maps the reply into a TripArchitectRoutePreview. Failed local checks, a missing data
 * source, empty geometry and server failures all surface as thrown exceptions, never as return
 * values.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID

/**
 * The defaults allow construction without a server: with no data source, any call that passes
 * waypoint validation throws MissingBaseUrl, the locale falls back to "en", and each request ID is
 * a fresh random UUID.
 */
class TripArchitectRoutePreviewRepository(
    private val remoteDataSource: RouteCalculationRemoteDataSource? = null,
    private val contentLocaleProvider: () -> String = { "en" },
    private val clientRequestIdProvider: () -> String = { UUID.randomUUID().toString() },
) {
    // Android entry point that wires in the app's server data source and reads the content
    // language from the application context on each call, while keeping the random request IDs.
    constructor(context: Context) : this(
        remoteDataSource = createTripForFunServerRouteCalculationDataSource(),
        contentLocaleProvider = { currentAppServerContentLanguageTag(context.applicationContext) },
    )

    suspend fun calculatePreviewRoute(
        waypoints: List<GeoPoint>,
        request: PlannerRequest,
        rerollToken: String? = null,
    ): TripArchitectRoutePreview {
        // Validation runs before the data-source check, so fewer than two usable points fail with
        // a non-retryable problem even when no server is configured.
        val safeWaypoints = waypoints.validRouteWaypoints()
        if (safeWaypoints.size < 2) {
            throw tripForFunProblemException(
                code = "ROUTE_PREVIEW_TOO_FEW_POINTS",
                source = "trip_architect_route_preview",
                title = "Route preview needs at least two points.",
                detail = "The route preview request did not include enough valid waypoints.",
                retryable = false,
                details = mapOf("waypointCount" to safeWaypoints.size.toString()),
            )
        }

        val dataSource = remoteDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        val routeRequest = RouteCalculationRequestDto(
            points = safeWaypoints,
            costing = if (request.mode == PlannerMode.WALK_ONLY ||
                request.vehicleProfile == VehicleProfile.WALK_ONLY
            ) {
                "pedestrian"
            } else {
                "auto"
            },
            locale = contentLocaleProvider(),
            variantCount = request.resultCount,
            routePreference = request.routePreference,
            vehicleProfile = request.vehicleProfile,
            adventureRoadPreference = request.adventureRoadPreference,
            adventureDetourTolerance = request.adventureDetourTolerance,
            maximumLegalOsmOffroad = request.maximumLegalOsmOffroad,
            maxExtraTravelMinutes = request.maxExtraTravelMinutes,
            includeShortAdventureInserts = request.includeShortAdventureInserts,
            scenicPriority = request.scenicPriority,
            forestRoadPriority = request.forestRoadPriority,
            dustTolerance = request.dustTolerance,
            poiCategoryFilters = request.poiCategoryFilters,
            travelParty = request.travelParty,
            experienceTags = request.experienceTags,
            walkingZonePreference = request.walkingZonePreference,
            rerollToken = rerollToken,
        )
        // The ID is drawn once per call, so each repeated preview request gets a new ID.
        val requestId = clientRequestIdProvider()
        return when (val result = dataSource.calculateRoute(routeRequest, requestId)) {
            is TripForFunApiResult.Success -> {
                val points = result.data.renderableRoutePoints()
                // A successful reply with fewer than two renderable points is treated as a
                // retryable failure, since a line needs at least two points.
                if (points.size < 2) {
                    throw tripForFunProblemException(
                        code = "ROUTE_PREVIEW_EMPTY_GEOMETRY",
                        source = "trip_architect_route_preview",
                        title = "Route preview geometry is empty.",
                        detail = "The server returned a successful route calculation without enough renderable points.",
                        retryable = true,
                        details = mapOf("renderedPointCount" to points.size.toString()),
                    )
                }
                TripArchitectRoutePreview(
                    points = points,
                    distanceMeters = result.data.distanceMeters,
                    durationSeconds = result.data.durationSeconds,
                    source = result.data.source,
                    variants = result.data.variants.mapNotNull { variant ->
                        variant.toTripArchitectRoutePreviewVariantOrNull()
                    },
                    rankingRunId = result.data.rankingRunId,
                )
            }

            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
    }
}
