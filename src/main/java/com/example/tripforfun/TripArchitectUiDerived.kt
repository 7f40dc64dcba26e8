/*
 * Derives read-only view data from TripArchitectUiState for the map and panels: which candidate
 * plan is primary, which route line to draw, and which stop and suggestion points to mark. It also
 * covers bottom-sheet steps, filter and layer lists, and icon labels. Route points fall through a
 * chain: variant or candidate geometry, then stored preview points, then a local waypoint list.
 * That list is ordered by a greedy nearest-next walk from the start. Every function returns new
 * values and changes no state.
 */
package com.example.tripforfun

/**
 * Stored candidatePlans are ignored while confirmedRequest is null, so every caller below that
 * goes through here sees an empty list in that case.
 */
fun TripArchitectUiState.currentCandidatePlans(): List<CandidatePlan> = if (confirmedRequest == null) emptyList() else candidatePlans

/**
 * Falls back to the first current plan when activeCandidateId is null or matches no plan, and
 * yields null only when there are no current plans.
 */
fun TripArchitectUiState.primaryCandidate(): CandidatePlan? = activeCandidateId?.let { id ->
    currentCandidatePlans().firstOrNull { it.candidateId == id }
} ?: currentCandidatePlans().firstOrNull()

/**
 * The tab sets the priority: EXPLORE prefers the selected variant over the candidate, other tabs
 * the reverse. Each step skips empty lists, and the last resort is the locally ordered waypoint
 * line.
 */
fun TripArchitectUiState.workspaceRoutePoints(): List<GeoPoint> = when (workspaceTab) {
    TripArchitectWorkspaceTab.EXPLORE -> activeRoutePreviewVariant?.points?.takeIf { it.isNotEmpty() }
        ?: primaryCandidate()?.routePreviewPoints()?.takeIf { it.isNotEmpty() }
        ?: routePreviewPoints.takeIf { it.isNotEmpty() }
        ?: routePreviewWaypoints()
    else -> primaryCandidate()?.routePreviewPoints()
        ?.takeIf { it.isNotEmpty() }
        ?: activeRoutePreviewVariant?.points?.takeIf { it.isNotEmpty() }
        ?: routePreviewPoints.takeIf { it.isNotEmpty() }
        ?: routePreviewWaypoints()
}

/**
 * A primary candidate wins even if it has no visit stops, giving an empty list; basket centers are
 * used only when there is no candidate.
 */
fun TripArchitectUiState.workspaceStopPoints(): List<GeoPoint> =
    primaryCandidate()?.let { plan -> plan.visitStopZones().map { it.center } }
        ?: basketItems.mapNotNull { it.geometrySummary?.center }

/**
 * A missing routeShaping flag counts as a visit stop, so this and routeShapingZones split
 * stopZones with no overlap.
 */
fun CandidatePlan.visitStopZones(): List<StopZone> =
    stopZones.filter { it.familyFlags["routeShaping"] != true }

fun CandidatePlan.routeShapingZones(): List<StopZone> =
    stopZones.filter { it.familyFlags["routeShaping"] == true }

/**
 * Returns the first non-null of website, Wikipedia and OSM links.
 */
fun StopZone.preferredReferenceUrl(): String? = websiteUrl ?: wikipediaUrl ?: osmUrl

fun TripArchitectUiState.workspaceSuggestionPoints(): List<GeoPoint> {
    // Suggestions lying exactly on a basket item's center are left out.
    val selected = basketItems.mapNotNull { it.geometrySummary?.center }.toSet()
    return workspaceSuggestionItems()
        .mapNotNull { it.point }
        .filter { it !in selected }
        .distinct()
}

fun TripArchitectUiState.workspaceSuggestionItems(): List<TripArchitectSuggestion> {
    val selected = basketItems.mapNotNull { it.geometrySummary?.center }.toSet()
    return visibleHomeSuggestions
        .filter { suggestion ->
            suggestion.point?.let { it !in selected } == true
        }
        .distinctBy { it.suggestionId }
}

/**
 * Unlike the workspace variants, these keep suggestions that match basket items.
 */
fun TripArchitectUiState.homeMapSuggestionPoints(): List<GeoPoint> =
    visibleHomeSuggestions.mapNotNull { it.point }.distinct()

fun TripArchitectUiState.homeMapSuggestionItems(): List<TripArchitectSuggestion> =
    visibleHomeSuggestions
        .filter { it.point != null }
        .distinctBy { it.suggestionId }

/**
 * Null when nothing is selected or the selected id is no longer among the visible suggestions.
 */
fun TripArchitectUiState.selectedMapSuggestion(): TripArchitectSuggestion? =
    selectedMapSuggestionId?.let { id -> visibleHomeSuggestions.firstOrNull { it.suggestionId == id } }

/**
 * Start, ordered waypoints, destination; a waypoint equal to the start or destination then appears
 * once, since adjacent repeats are collapsed.
 */
fun TripArchitectUiState.routePreviewWaypoints(): List<GeoPoint> =
    buildList {
        mapStartPoint?.let(::add)
        addAll(orderedRouteWaypointCenters())
        mapDestinationPoint?.let(::add)
    }.dedupeAdjacentUiPoints()

/**
 * Resets all route preview fields together, including the loading flag and the error.
 */
fun TripArchitectUiState.withClearedRoutePreviewState(): TripArchitectUiState = copy(
    routePreviewPoints = emptyList(),
    routePreviewDistanceMeters = null,
    routePreviewDurationSeconds = null,
    routePreviewVariants = emptyList(),
    selectedRoutePreviewVariantId = null,
    routePreviewRankingRunId = null,
    routePreviewRequestKey = null,
    isLoadingRoutePreview = false,
    routePreviewError = null,
)

fun TripArchitectUiState.orderedRouteWaypointCenters(): List<GeoPoint> =
    basketItems
        .orderedWaypointCenters(
            startPoint = mapStartPoint,
            destinationPoint = mapDestinationPoint,
        )

fun List<TripBasketItem>.orderedWaypointCenters(
    startPoint: GeoPoint? = null,
    destinationPoint: GeoPoint? = null,
): List<GeoPoint> {
    // TRACK_ONLY items and items without a geometry center add no waypoint; equal centers are
    // merged before ordering.
    val centers = filter { it.usageMode != BasketItemUsageMode.TRACK_ONLY }
        .mapNotNull { it.geometrySummary?.center }
        .distinct()
    return centers.routeOrderedFrom(
        startPoint = startPoint,
        destinationPoint = destinationPoint,
    )
}

// Greedy nearest-next ordering from the start point, penalising steps that move away from the destination.
private fun List<GeoPoint>.routeOrderedFrom(
    startPoint: GeoPoint?,
    destinationPoint: GeoPoint?,
): List<GeoPoint> {
    // With zero or one point, or no start point, the input order is returned unchanged.
    if (size <= 1 || startPoint == null) return this
    val remaining = toMutableList()
    return buildList {
        var current: GeoPoint = startPoint
        while (remaining.isNotEmpty()) {
            // Computed once per step, for the current point only.
            val currentToDestination = destinationPoint?.let { current.distanceMetersTo(it) }
            // Score is the step distance plus 0.35 times any increase in distance to the
            // destination. Example: current 10 km from the destination; A is 2 km away and 12 km
            // out, scoring 2000 + 700 = 2700; B is 3 km away and 8 km out, scoring 3000; A is
            // chosen.
            val next = remaining.minWithOrNull(
                compareBy<GeoPoint> { point ->
                    val progressPenalty = destinationPoint?.let { target ->
                        val distanceToTarget = point.distanceMetersTo(target)
                        (distanceToTarget - (currentToDestination ?: distanceToTarget)).coerceAtLeast(0.0) * 0.35
                    } ?: 0.0
                    current.distanceMetersTo(point) + progressPenalty
                }.thenBy { point ->
                    destinationPoint?.let(point::distanceMetersTo) ?: 0.0
                },
            ) ?: break
            add(next)
            // Points are distinct, so exactly one entry leaves the pool each step and the loop
            // ends after size steps.
            remaining.remove(next)
            current = next
        }
    }
}

private fun GeoPoint.distanceMetersTo(other: GeoPoint): Double =
    MapProcessing.haversineDistance(lat, lon, other.lat, other.lon)

/**
 * Only consecutive equal points collapse: [A, A, B, A] becomes [A, B, A].
 */
private fun List<GeoPoint>.dedupeAdjacentUiPoints(): List<GeoPoint> =
    fold(emptyList()) { acc, point -> if (acc.lastOrNull() == point) acc else acc + point }

/**
 * POI_ONLY turns selection off for any source; otherwise only TRIP and SEGMENT allow it. The
 * exhaustive when forces new source types to be classified.
 */
fun TripBasketItem.supportsUsageModeSelection(): Boolean =
    displayMode != DisplayMode.POI_ONLY && when (sourceType) {
        TripBasketSourceType.TRIP, TripBasketSourceType.SEGMENT -> true
        TripBasketSourceType.POI, TripBasketSourceType.ZONE, TripBasketSourceType.WALK_COLLECTION -> false
    }

/**
 * The literals here are the baseline: any field that differs from them, or either boolean set to
 * true, makes this true. The Double comparisons are exact.
 */
fun TripArchitectUiState.hasActiveCriteria(): Boolean =
    discoveryRadiusKm != 10 || discoveryScopeIndex != 0 || routePreference != RoutePreference.BALANCED ||
        routeVariantCount != 5 || scenicPriority != 0.5 || dustTolerance != 0.25 ||
        gravelPreferenceIndex != 1 || offroadPreferenceIndex != 0 ||
        adventureRoadPreferenceIndex != 0 || adventureDetourToleranceIndex != 1 ||
        maximumLegalOsmOffroad || maxExtraTravelMinutesIndex != 1 ||
        includeShortAdventureInserts ||
        walkPresetIndex != 2 || selectedContentCategories != defaultContentCategories() ||
        selectedMode != PlannerMode.DRIVE_WALK

fun TripArchitectUiState.criteriaSectionForCurrentContext(): TripArchitectCriteriaSection = when (workspaceTab) {
    TripArchitectWorkspaceTab.EXPLORE -> if (exploreMode == TripArchitectExploreMode.WALK_ZONES) {
        TripArchitectCriteriaSection.WALK_PREFERENCES
    } else {
        TripArchitectCriteriaSection.DISCOVERY
    }
    TripArchitectWorkspaceTab.PLAN -> TripArchitectCriteriaSection.TIME_AND_STOPS
    TripArchitectWorkspaceTab.ROUTE -> TripArchitectCriteriaSection.ROAD_PREFERENCES
}

/**
 * Steps one level up and stays at FULL.
 */
fun TripArchitectBottomSheetState.nextExpanded(): TripArchitectBottomSheetState = when (this) {
    TripArchitectBottomSheetState.PEEK -> TripArchitectBottomSheetState.MIDDLE
    TripArchitectBottomSheetState.MIDDLE -> TripArchitectBottomSheetState.FULL
    TripArchitectBottomSheetState.FULL -> TripArchitectBottomSheetState.FULL
}

/**
 * Steps one level down and stays at PEEK.
 */
fun TripArchitectBottomSheetState.nextCollapsed(): TripArchitectBottomSheetState = when (this) {
    TripArchitectBottomSheetState.PEEK -> TripArchitectBottomSheetState.PEEK
    TripArchitectBottomSheetState.MIDDLE -> TripArchitectBottomSheetState.PEEK
    TripArchitectBottomSheetState.FULL -> TripArchitectBottomSheetState.MIDDLE
}

/**
 * hasActiveCriteria compares against this, so selecting any category counts as active criteria.
 */
fun defaultContentCategories(): Set<TripArchitectContentCategory> = emptySet()

fun homeFilterCategories(): List<TripArchitectContentCategory> = listOf(
    TripArchitectContentCategory.NEARBY,
    TripArchitectContentCategory.SCENIC_ROUTES,
    TripArchitectContentCategory.WALK_ZONES,
    TripArchitectContentCategory.CAFES,
    TripArchitectContentCategory.CASTLES,
    TripArchitectContentCategory.NATURE,
    TripArchitectContentCategory.LAKES,
    TripArchitectContentCategory.FAMILY,
    TripArchitectContentCategory.FEED,
    TripArchitectContentCategory.MY_PLACES,
    TripArchitectContentCategory.COMMUNITY,
)

/**
 * Labels are not unique: TOWNS and MY_PLACES both give "M", SCENIC_ROUTES and FAMILY both give
 * "S".
 */
fun TripArchitectContentCategory.toHomeIconText(): String = when (this) {
    TripArchitectContentCategory.WALK_ZONES -> "W"
    TripArchitectContentCategory.CAFES -> "K"
    TripArchitectContentCategory.CASTLES -> "P"
    TripArchitectContentCategory.NATURE -> "G"
    TripArchitectContentCategory.LAKES -> "E"
    TripArchitectContentCategory.VIEWPOINTS -> "V"
    TripArchitectContentCategory.TOWNS -> "M"
    TripArchitectContentCategory.SCENIC_ROUTES,
    TripArchitectContentCategory.FAMILY,
    -> "S"
    TripArchitectContentCategory.FEED -> "F"
    TripArchitectContentCategory.MY_PLACES -> "M"
    TripArchitectContentCategory.COMMUNITY -> "C"
    TripArchitectContentCategory.SEGMENTS -> "R"
    TripArchitectContentCategory.NEARBY -> "N"
}

fun Double.toHomeDistanceLabel(): String = formatUserDistance(this)

/**
 * A missing metric is shown as a dash.
 */
fun routeMetricValue(value: String?): String = value ?: "—"

fun mapLayerRows(): List<TripArchitectMapLayer> = listOf(
    TripArchitectMapLayer.STOPS,
    TripArchitectMapLayer.POI,
    TripArchitectMapLayer.WALK_ZONES,
    TripArchitectMapLayer.ROUTE_VARIANTS,
    TripArchitectMapLayer.SEGMENTS,
    TripArchitectMapLayer.COMMUNITY_ROUTES,
    TripArchitectMapLayer.MY_PLACES,
    TripArchitectMapLayer.ROAD_TYPES,
    TripArchitectMapLayer.TERRAIN,
)

/**
 * Four of the nine layers in mapLayerRows start visible.
 */
fun defaultVisibleTripArchitectLayers(): Set<TripArchitectMapLayer> = setOf(
    TripArchitectMapLayer.STOPS,
    TripArchitectMapLayer.POI,
    TripArchitectMapLayer.WALK_ZONES,
    TripArchitectMapLayer.ROUTE_VARIANTS,
)
