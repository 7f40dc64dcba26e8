/*
 * Converts trip-architect route data between saved basket items, route variant UI models and
 * candidate plans, and builds request keys, local execution sessions and throttled failure
 * reports. `toRoutePreviewBasketItem` stores a variant under fixed item and source ids.
 * `activeRoutePreviewSnapshot` finds it again by either id and reads the duration back from the
 * subtitle written by `routePreviewBasketSubtitle`. `reportTripArchitectFailure` shares a
 * caller-owned map of last report times per failure key, and sends each report from a coroutine
 * launched on the IO dispatcher in the pipeline.
 */
package com.example.tripforfun

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.api.PipelineContext

/**
 * The writer sets both ids on the one active preview item, and the reader matches an item carrying
 * either of them.
 */
private const val ACTIVE_ROUTE_PREVIEW_ITEM_ID = "route-preview-active"
private const val ACTIVE_ROUTE_PREVIEW_SOURCE_ID = "route-preview:active"
/**
 * Ten minutes in milliseconds (600000).
 */
private const val TRIP_ARCHITECT_DIAGNOSTIC_THROTTLE_MS = 10L * 60L * 1000L

/**
 * Lowercases the text, folds the listed accented letters to plain ones, turns every run of other
 * non-alphanumeric characters into one space, then trims. For example, "Šiauliai, Centras!"
 * becomes "siauliai centras", and an unlisted letter such as "é" becomes a space.
 */
internal fun destinationSearchKey(value: String): String {
    return value
        .lowercase()
        .replace("ą", "a")
        .replace("č", "c")
        .replace("ę", "e")
        .replace("ė", "e")
        .replace("į", "i")
        .replace("š", "s")
        .replace("ų", "u")
        .replace("ū", "u")
        .replace("ž", "z")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
}

/**
 * The random UUID makes every token differ, even for identical reroll requests.
 */
internal fun newRoutePreviewRerollToken(): String {
    return "trip-architect-reroll-${UUID.randomUUID()}"
}

internal fun BuilderSessionSummary.toTripArchitectSavedDraftUi(): TripArchitectSavedDraftUi {
    return TripArchitectSavedDraftUi(
        sessionId = session.sessionId,
        title = session.title,
        updatedAt = session.updatedAt,
        itemCount = itemCount,
        hasRouteSnapshot = hasRouteSnapshot,
    )
}

/**
 * Returns null when there is no matching item or no geometry, or when fewer than three sample
 * points remain either before or after removing adjacent duplicates. Distance defaults to 0.0, and
 * duration defaults to 0 when the subtitle holds no minutes.
 */
internal fun List<TripBasketItem>.activeRoutePreviewSnapshot(): TripArchitectRouteVariantUi? {
    val item = firstOrNull {
        it.itemId == ACTIVE_ROUTE_PREVIEW_ITEM_ID ||
            it.sourceSegmentId == ACTIVE_ROUTE_PREVIEW_SOURCE_ID
    } ?: return null
    val geometry = item.geometrySummary ?: return null
    val points = geometry.samplePoints
        .takeIf { it.size >= 3 }
        ?.dedupeAdjacentRoutePoints()
        ?.takeIf { it.size >= 3 }
        ?: return null
    val title = item.metadataSummary.title ?: "Issaugotas marsrutas"
    // Tags were stored lowercased, deduplicated and without blanks, so this yields the lowercased
    // strategy. If the strategy was blank it yields the source instead.
    val tag = item.metadataSummary.tags.firstOrNull { it != "route-preview" }.orEmpty()
    return TripArchitectRouteVariantUi(
        variantId = ACTIVE_ROUTE_PREVIEW_ITEM_ID,
        label = title,
        strategy = tag,
        points = points,
        distanceMeters = geometry.distanceMeters ?: 0.0,
        durationSeconds = item.metadataSummary.subtitle
            ?.let(::routePreviewDurationSecondsOrNull)
            ?: 0,
        source = "local-snapshot",
    )
}

/**
 * Checks the sources in this fixed priority order and returns the first non-null one. The result
 * is null only when all of them are absent.
 */
internal fun CandidatePlan.executionStartFallback(
    request: PlannerRequest?,
): GeoPoint? {
    request?.fromLocation?.let { return it }
    request?.walkBaseLocation?.let { return it }
    legs.firstOrNull()?.from?.let { return it }
    stages.firstOrNull()?.start?.let { return it }
    this.routePreviewPoints().firstOrNull()?.let { return it }
    stopZones.firstOrNull()?.center?.let { return it }
    return request?.toLocation
}

internal fun TripArchitectRouteVariantUi.toLocalNavigationCandidate(
    sessionTitle: String?,
): CandidatePlan? {
    // Points with invalid coordinates and adjacent duplicates are removed first. The whole route
    // then becomes one DriveLeg from the first to the last point, using every point as its shape.
    val routePoints = points.filter { it.hasValidCoordinates() }.dedupeAdjacentRoutePoints()
        .takeIf { it.size >= 2 }
        ?: return null
    // Rounds seconds up to whole minutes: 61 s gives 2 and 120 s gives 2. A null, zero or negative
    // value gives null.
    val durationMinutes = durationSeconds?.takeIf { it > 0 }?.let { (it + 59) / 60 }
    return CandidatePlan(
        candidateId = "saved-route-$variantId",
        title = label.ifBlank { sessionTitle ?: "Issaugotas marsrutas" },
        legs = listOf(
            DriveLeg(
                legId = "saved-route-leg-$variantId",
                from = routePoints.first(),
                to = routePoints.last(),
                shapePoints = routePoints,
                estimatedDistanceMeters = distanceMeters.takeIf { it > 0.0 },
                estimatedDurationMinutes = durationMinutes,
            ),
        ),
        estimatedTotalMinutes = durationMinutes,
        estimatedDistanceMeters = distanceMeters.takeIf { it > 0.0 },
    )
}

/**
 * Counts only preview points with valid coordinates, so a plan with many invalid points can still
 * fail this check.
 */
internal fun CandidatePlan.hasHomeRenderableRoute(): Boolean {
    val display = this.routePreviewPoints().filter { it.hasValidCoordinates() }
    return display.size >= 2
}

internal fun buildLocalRouteExecutionSession(
    sessionId: String,
    candidate: CandidatePlan,
    currentStartLocation: GeoPoint,
    nowMillis: Long,
): RouteExecutionSessionDto {
    // Combining session, candidate and time makes starts of the same candidate at different
    // milliseconds get different ids. Execution always begins at stage 0.
    return RouteExecutionSessionDto(
        executionId = "local-$sessionId-${candidate.candidateId}-$nowMillis",
        sessionId = sessionId,
        candidateId = candidate.candidateId,
        candidate = candidate.toPlanDraftCandidateDto(),
        activeStageIndex = 0,
        updatedAt = nowMillis,
    )
}

/**
 * Returns null below two preview points; these points are not filtered for validity. Distance
 * falls back from the plan total to the positive sum of leg distances, then to 0.0. Minutes fall
 * back from duration to total to the positive leg sum, and are stored as seconds (0 when absent).
 */
internal fun CandidatePlan.toSavedDraftNavigationRouteVariant(): TripArchitectRouteVariantUi? {
    val displayPoints = this.routePreviewPoints()
        .takeIf { it.size >= 2 }
        ?: return null
    val estimatedDistance = estimatedDistanceMeters
        ?: legs.sumOf { it.estimatedDistanceMeters ?: 0.0 }.takeIf { it > 0.0 }
        ?: 0.0
    val estimatedMinutes = estimatedDurationMinutes
        ?: estimatedTotalMinutes
        ?: legs.sumOf { it.estimatedDurationMinutes ?: 0 }.takeIf { it > 0 }
    return TripArchitectRouteVariantUi(
        variantId = candidateId,
        label = title,
        strategy = "saved-candidate",
        points = displayPoints,
        distanceMeters = estimatedDistance,
        durationSeconds = estimatedMinutes?.times(60) ?: 0,
        source = "candidate-cache",
    )
}

/**
 * Takes the first integer followed by "min" and converts it to seconds: "fast | 1200 m | 5 min"
 * gives 300. The subtitle holds whole minutes only, so 90 s round-trips as 60 s.
 */
private fun routePreviewDurationSecondsOrNull(subtitle: String): Int? {
    return Regex("""(\d+)\s*min""")
        .find(subtitle)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
        ?.times(60)
}

internal fun TripArchitectRouteVariantUi.toRoutePreviewBasketItem(
    savedAt: Long,
): TripBasketItem {
    // The stored sample points are capped at 384 by `routePreviewSamplePoints`, while pointCount
    // keeps the full original count.
    return TripBasketItem(
        itemId = ACTIVE_ROUTE_PREVIEW_ITEM_ID,
        sourceType = TripBasketSourceType.SEGMENT,
        sourceSegmentId = ACTIVE_ROUTE_PREVIEW_SOURCE_ID,
        displayMode = DisplayMode.FULL_TRACK,
        usageMode = BasketItemUsageMode.TRACK_ONLY,
        geometrySummary = GeometrySummary(
            start = points.firstOrNull(),
            end = points.lastOrNull(),
            center = null,
            samplePoints = routePreviewSamplePoints(points),
            pointCount = points.size,
            distanceMeters = distanceMeters,
        ),
        metadataSummary = BuilderMetadataSummary(
            title = label.ifBlank { "Marsruto variantas" },
            subtitle = routePreviewBasketSubtitle(this),
            tags = listOf("route-preview", strategy, source)
                .map { it.trim().lowercase() }
                .filter { it.isNotBlank() }
                .distinct(),
        ),
        savedAt = savedAt,
    )
}

private fun routePreviewBasketSubtitle(variant: TripArchitectRouteVariantUi): String {
    // Joins only the present parts with " | ". For example, strategy "fast", 1234.7 m and 150 s
    // give "fast | 1234 m | 2 min". The result is an empty string when all three parts are absent
    // or non-positive.
    return buildList {
        variant.strategy.takeIf { it.isNotBlank() }?.let(::add)
        variant.distanceMeters.takeIf { it > 0.0 }?.let { add("${it.toInt()} m") }
        variant.durationSeconds?.takeIf { it > 0 }?.let { add("${it / 60} min") }
    }.joinToString(" | ")
}

// Picks up to maxPoints evenly spaced points along the route, keeping the first and last.
private fun routePreviewSamplePoints(
    points: List<GeoPoint>,
    maxPoints: Int = 384,
): List<GeoPoint> {
    if (points.isEmpty() || maxPoints <= 0) return emptyList()
    // Short routes are returned as a copy without sampling.
    if (points.size <= maxPoints) return points.toList()
    val lastIndex = points.lastIndex
    if (lastIndex <= 0 || maxPoints <= 1) return listOfNotNull(points.firstOrNull())
    // Sample i takes index floor(lastIndex·i/(maxPoints−1)), so i=0 maps to the first point and
    // i=maxPoints−1 to the last. With 1000 points and 384 samples the step is about 2.6.
    // `distinct` then drops any point picked twice.
    return (0 until maxPoints).mapNotNull { index ->
        points.getOrNull(
            ((lastIndex.toDouble() * index.toDouble()) / (maxPoints - 1).toDouble())
                .toInt()
                .coerceIn(0, lastIndex),
        )
    }.distinct()
}

internal fun routePreviewBaseRequestKey(
    waypoints: List<GeoPoint>,
    request: PlannerRequest,
): String {
    // Appends every waypoint as "lat,lon" joined by "|", then the listed request fields separated
    // by "::". Two requests give the same key only when the waypoints and all of these fields
    // match; fields not listed here do not affect it.
    return buildString {
        append(waypoints.joinToString("|") { point -> "${point.lat},${point.lon}" })
        append("::")
        append(request.mode.name)
        append("::")
        append(request.resultCount)
        append("::")
        append(request.routePreference.name)
        append("::")
        append(request.vehicleProfile.name)
        append("::")
        append(request.adventureRoadPreference.name)
        append("::")
        append(request.adventureDetourTolerance)
        append("::")
        append(request.maximumLegalOsmOffroad)
        append("::")
        append(request.maxExtraTravelMinutes)
        append("::")
        append(request.includeShortAdventureInserts)
        append("::")
        append(request.scenicPriority)
        append("::")
        append(request.forestRoadPriority)
        append("::")
        append(request.dustTolerance)
    }
}

internal fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.reportTripArchitectFailure(
    surface: TripArchitectDiagnosticsSurface,
    throwable: Throwable?,
    metadata: Map<String, String> = emptyMap(),
    diagnosticsDataSource: ServerDiagnosticsRemoteDataSource?,
    diagnosticAtByKey: MutableMap<String, Long>,
) {
    // Nothing is reported, and no throttle time is recorded, without a data source.
    val diagnosticsDataSource = diagnosticsDataSource ?: return
    val now = System.currentTimeMillis()
    val typedDiagnostic = throwable?.tripForFunDiagnosticProblemOrNull()
    val typedError = throwable?.tripForFunApiClientErrorOrNull()
    // The error class prefers the typed diagnostic code, then the API error kind, then the
    // exception's simple class name, then "Unknown". The message follows the same order, truncated
    // to 180 characters.
    val errorClass = typedDiagnostic?.code
        ?: typedError?.diagnosticKind()
        ?: throwable?.javaClass?.simpleName
        ?: "Unknown"
    val errorMessage = typedDiagnostic?.safeSummary()?.take(180)
        ?: typedError?.safeDiagnosticSummary()?.take(180)
        ?: throwable?.safeTripForFunDiagnosticSummary()?.take(180)
        ?: ""
    // The throttle key is the surface category, error class, message and "operation" metadata
    // value, joined by "|".
    val key = listOf(
        surface.category,
        errorClass,
        errorMessage,
        metadata["operation"].orEmpty(),
    ).joinToString("|")
    // A key seen for the first time reads 0, so it always passes the check.
    val lastAt = diagnosticAtByKey[key] ?: 0L
    // The same failure is reported at most once per throttle window.
    if (now - lastAt < TRIP_ARCHITECT_DIAGNOSTIC_THROTTLE_MS) return
    // The time is recorded before sending, so a submission that later fails still suppresses
    // repeats for the whole window.
    diagnosticAtByKey[key] = now

    launch(Dispatchers.IO) {
        // `runCatching` swallows any failure while building or submitting the report, so reporting
        // never throws into the pipeline.
        runCatching {
            val incidentTimestamp = diagnosticsNow()
            // With map `+`, later entries win, so the four fixed keys override same-named keys
            // from the caller's or the throwable's metadata.
            val baseMetadata = metadata +
                (throwable?.toTripForFunDiagnosticMetadata() ?: emptyMap()) +
                mapOf(
                    "endpoint" to surface.endpoint,
                    "errorClass" to errorClass,
                    "errorMessage" to errorMessage,
                    "surface" to surface.screen,
                )
            val safeMetadata = baseMetadata.sanitizeDiagnosticMetadata()
            val incidentId = "android-trip-architect-${surface.category}-12-$now-${UUID.randomUUID()}"
            val request = ServerDiagnosticReportRequestDto(
                clientReportId = incidentId,
                type = "nonfatal",
                severity = "error",
                createdAt = incidentTimestamp,
                app = currentDiagnosticAppInfo(),
                device = currentDiagnosticDeviceInfo(),
                screen = surface.screen,
                category = surface.category,
                message = errorMessage.ifBlank { surface.defaultMessage },
                breadcrumbs = listOf(
                    ServerDiagnosticBreadcrumbDto(
                        at = incidentTimestamp,
                        name = surface.breadcrumb,
                        screen = surface.screen,
                        metadata = safeMetadata,
                    ),
                ),
                metadata = safeMetadata,
            )
            // A separate random UUID is used as the request id, independent of the clientReportId.
            diagnosticsDataSource.submitDiagnosticReport(
                request = request,
                clientRequestId = UUID.randomUUID().toString(),
            )
        }
    }
}
