/*
 * Holds the whole trip planner screen state as one immutable value and derives from its raw fields
 * the planner request, map points and readiness flags the screen reads. Coordinates and numbers
 * are kept as the text the user typed and are parsed only inside getters, so every derived
 * property is recomputed from the current fields on each read. The selected mode decides which
 * inputs count: plannerRequest builds and normalizes the request, plannerIssues validates that
 * request, and inputIssues checks the raw text. The readiness flags combine both issue lists with
 * the in-flight save, delete, restore and generate flags.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

/**
 * The defaults describe a fresh session. isRestoringSession starts true, so every readiness flag
 * stays false until it is cleared. Numeric inputs start as text such as "180" so that half-typed
 * or invalid entries can be held and reported rather than lost.
 */
data class TripArchitectUiState(
    val selectedMode: PlannerMode = PlannerMode.DRIVE_WALK,
    val isWorkspaceOpen: Boolean = false,
    val workspaceTab: TripArchitectWorkspaceTab = TripArchitectWorkspaceTab.EXPLORE,
    val exploreMode: TripArchitectExploreMode = TripArchitectExploreMode.VARIANTS,
    val bottomSheetState: TripArchitectBottomSheetState = TripArchitectBottomSheetState.MIDDLE,
    val activeModalSheet: TripArchitectModalSheet? = null,
    val activeCriteriaSection: TripArchitectCriteriaSection = TripArchitectCriteriaSection.DISCOVERY,
    val discoveryRadiusKm: Int = 10,
    val discoveryScopeIndex: Int = 0,
    val gravelPreferenceIndex: Int = 1,
    val offroadPreferenceIndex: Int = 0,
    val adventureRoadPreferenceIndex: Int = 0,
    val adventureDetourToleranceIndex: Int = 1,
    val maximumLegalOsmOffroad: Boolean = false,
    val maxExtraTravelMinutesIndex: Int = 1,
    val includeShortAdventureInserts: Boolean = false,
    val walkPresetIndex: Int = 2,
    val selectedContentCategories: Set<TripArchitectContentCategory> = defaultContentCategories(),
    val visibleLayers: Set<TripArchitectMapLayer> = setOf(
        TripArchitectMapLayer.STOPS,
        TripArchitectMapLayer.POI,
        TripArchitectMapLayer.WALK_ZONES,
        TripArchitectMapLayer.ROUTE_VARIANTS
    ),
    val directionAreaInput: String = "",
    val destinationSearchResults: List<TripArchitectDestinationPlace> = emptyList(),
    val selectedDestinationPlace: TripArchitectDestinationPlace? = null,
    val isSearchingDestinationPlace: Boolean = false,
    val destinationSearchError: TripArchitectMessage? = null,
    val useCurrentLocationAsStart: Boolean = true,
    val startLatInput: String = "",
    val startLonInput: String = "",
    val destinationLatInput: String = "",
    val destinationLonInput: String = "",
    val mapPickTarget: TripArchitectMapPickTarget = TripArchitectMapPickTarget.START,
    val activeMapPickerTarget: TripArchitectMapPickTarget? = null,
    val mapPickerDraftPoint: GeoPoint? = null,
    val currentLocationPoint: GeoPoint? = null,
    val isResolvingCurrentLocation: Boolean = false,
    val visibleMapBounds: ServerDiscoveryBoundingBoxDto? = null,
    val lastDiscoveryMapBounds: ServerDiscoveryBoundingBoxDto? = null,
    val lastDiscoveryZoneCenter: GeoPoint? = null,
    val isDiscoveryZoneDirty: Boolean = true,
    val useCurrentLocationAsWalkBase: Boolean = true,
    val walkBaseLatInput: String = "",
    val walkBaseLonInput: String = "",
    val timeBudgetMinutesInput: String = "180",
    val maxWalkMinutesInput: String = "45",
    val walkRadiusMetersInput: String = "1500",
    val maxWalkMinutesTotalInput: String = "90",
    val routePreference: RoutePreference = RoutePreference.BALANCED,
    val routeVariantCount: Int = 5,
    val scenicPriority: Double = 0.5,
    val dustTolerance: Double = 0.25,
    val overnightPolicy: OvernightPolicy = OvernightPolicy.REQUIRED,
    val overnightNightCountInput: String = "1",
    val eveningWalkPreferred: Boolean = true,
    val morningWalkPreferred: Boolean = false,
    val confirmedRequest: PlannerRequest? = null,
    val activeSessionId: String? = null,
    val activeSessionTitle: String? = null,
    val savedDrafts: List<TripArchitectSavedDraftUi> = emptyList(),
    val homeSuggestions: List<TripArchitectSuggestion> = emptyList(),
    val isLoadingHomeSuggestions: Boolean = false,
    val homeSuggestionsError: TripArchitectMessage? = null,
    val addingSuggestionIds: Set<String> = emptySet(),
    val basketItems: List<TripBasketItem> = emptyList(),
    val requestFingerprint: String? = null,
    val candidatePlans: List<CandidatePlan> = emptyList(),
    val selectedCandidateId: String? = null,
    val routePreviewPoints: List<GeoPoint> = emptyList(),
    val routePreviewDistanceMeters: Double? = null,
    val routePreviewDurationSeconds: Int? = null,
    val routePreviewVariants: List<TripArchitectRouteVariantUi> = emptyList(),
    val selectedRoutePreviewVariantId: String? = null,
    val routePreviewRankingRunId: String? = null,
    val routePreviewRequestKey: String? = null,
    val routePreviewRerollToken: String? = null,
    val routePreviewRerollCount: Int = 0,
    val confirmedRoutePreviewVariantId: String? = null,
    val routeCorridorWidthMeters: Int = 1000,
    val routeCorridorPoiSuggestions: List<TripArchitectSuggestion> = emptyList(),
    val routeCorridorPoiRouteVariantId: String? = null,
    val isLoadingRouteCorridorPois: Boolean = false,
    val routeCorridorPoisError: TripArchitectMessage? = null,
    val isLoadingRoutePreview: Boolean = false,
    val routePreviewError: TripArchitectMessage? = null,
    val isRestoringSession: Boolean = true,
    val isSavingDraft: Boolean = false,
    val isDeletingDraft: Boolean = false,
    val isGeneratingCandidates: Boolean = false,
    val reroutingLegIds: Set<String> = emptySet(),
    val executionSession: RouteExecutionSessionDto? = null,
    val isUpdatingExecution: Boolean = false,
    val generatingWalkZoneIds: Set<String> = emptySet(),
    val removingBasketItemIds: Set<String> = emptySet(),
    val sessionMessage: TripArchitectMessage? = null,
    val sessionError: TripArchitectMessage? = null,
    val candidateMessage: TripArchitectMessage? = null,
    val candidateError: TripArchitectMessage? = null,
    val selectedMapSuggestionId: String? = null
) : MVIState {
    // The request is rebuilt on every read. Fields that do not apply to the selected mode are
    // blanked here, before normalized() runs. Number text that toPositiveIntOrNull rejects becomes
    // null for the optional limits, and 0 for maxWalkMinutes and overnightNightCount.
    val plannerRequest: PlannerRequest
        get() = PlannerRequest(
            mode = selectedMode,
            fromLocation = if (useCurrentLocationAsStart && selectedMode != PlannerMode.WALK_ONLY) {
                // currentLocationPoint can still be null, for example while the location is being
                // resolved, so the request can carry no start even though startAnchorType says
                // CURRENT_LOCATION.
                currentLocationPoint
            } else if (selectedMode == PlannerMode.WALK_ONLY) {
                // Walk-only requests never carry fromLocation; their base point travels in
                // walkBaseLocation instead.
                null
            } else {
                parsePoint(startLatInput, startLonInput)
            },
            toLocation = parsePoint(destinationLatInput, destinationLonInput),
            directionArea = directionAreaInput.trim().ifBlank { null },
            timeBudgetMinutes = timeBudgetMinutesInput.toPositiveIntOrNull(),
            maxExtraTravelMinutes = maxExtraTravelMinutesIndex.toMaxExtraTravelMinutes(),
            startAnchorType = if (selectedMode == PlannerMode.WALK_ONLY) {
                // In walk-only mode the anchor type follows the walk-base toggle, not the start
                // toggle.
                if (useCurrentLocationAsWalkBase) StartAnchorType.CURRENT_LOCATION else StartAnchorType.EXACT_POINT
            } else if (useCurrentLocationAsStart) {
                StartAnchorType.CURRENT_LOCATION
            } else {
                StartAnchorType.EXACT_POINT
            },
            overnightPolicy = if (selectedMode == PlannerMode.OVERNIGHT_FIRST) {
                overnightPolicy
            } else {
                // Outside OVERNIGHT_FIRST the policy is forced to NONE, even though the stored
                // default is REQUIRED.
                OvernightPolicy.NONE
            },
            vehicleProfile = when {
                // The branches are checked from the top down. WALK_ONLY wins regardless of the
                // index. Otherwise index 0 gives STANDARD_CAR, 1 gives SUV, 2 gives SUV_4X4, and 3
                // or more gives OFFROAD.
                selectedMode == PlannerMode.WALK_ONLY -> VehicleProfile.WALK_ONLY
                offroadPreferenceIndex >= 3 -> VehicleProfile.OFFROAD
                offroadPreferenceIndex >= 2 -> VehicleProfile.SUV_4X4
                offroadPreferenceIndex >= 1 -> VehicleProfile.SUV
                else -> VehicleProfile.STANDARD_CAR
            },
            adventureRoadPreference = adventureRoadPreferenceIndex.toAdventureRoadPreference(),
            adventureDetourTolerance = adventureDetourToleranceIndex.toAdventureDetourTolerance(),
            maximumLegalOsmOffroad = maximumLegalOsmOffroad,
            includeShortAdventureInserts = includeShortAdventureInserts,
            experienceTags = selectedContentCategories.toExperienceTags(),
            walkingZonePreference = TripArchitectContentCategory.WALK_ZONES in selectedContentCategories,
            routePreference = routePreference,
            dustTolerance = dustTolerance,
            maxWalkMinutes = maxWalkMinutesInput.toPositiveIntOrNull() ?: 0,
            resultCount = routeVariantCount,
            poiCategoryFilters = selectedContentCategories.toServerDiscoveryCategories(),
            scenicPriority = scenicPriority,
            forestRoadPriority = offroadPreferenceIndex.toForestRoadPriority(),
            walkBaseLocation = if (useCurrentLocationAsWalkBase) {
                // Unlike fromLocation, the walk base is filled in every mode.
                currentLocationPoint
            } else {
                parsePoint(walkBaseLatInput, walkBaseLonInput)
            },
            walkRadiusMeters = walkRadiusMetersInput.toPositiveIntOrNull(),
            maxWalkMinutesTotal = maxWalkMinutesTotalInput.toPositiveIntOrNull(),
            // Only overnight-first planning carries the selected overnight policy.
            overnightRequired = selectedMode == PlannerMode.OVERNIGHT_FIRST &&
                overnightPolicy == OvernightPolicy.REQUIRED,
            overnightNightCount = overnightNightCountInput.toPositiveIntOrNull() ?: 0,
            eveningWalkPreferred = selectedMode == PlannerMode.OVERNIGHT_FIRST && eveningWalkPreferred,
            morningWalkPreferred = selectedMode == PlannerMode.OVERNIGHT_FIRST && morningWalkPreferred
        ).normalized()

    // This follows the same toggles as the request start, except that in WALK_ONLY it returns the
    // walk base where the request would send null. This keeps a start marker on the map in that
    // mode.
    val mapStartPoint: GeoPoint?
        get() = if (selectedMode == PlannerMode.WALK_ONLY) {
            if (useCurrentLocationAsWalkBase) currentLocationPoint else parsePoint(walkBaseLatInput, walkBaseLonInput)
        } else {
            if (useCurrentLocationAsStart) currentLocationPoint else parsePoint(startLatInput, startLonInput)
        }

    val mapDestinationPoint: GeoPoint?
        get() = parsePoint(destinationLatInput, destinationLonInput)

    // True only while the START point is being picked and the toggle for the current mode (the
    // walk-base toggle in WALK_ONLY, the start toggle otherwise) says to use the device location.
    val isActiveMapPickerLockedToCurrentLocation: Boolean
        get() = activeMapPickerTarget == TripArchitectMapPickTarget.START && when (selectedMode) {
            PlannerMode.WALK_ONLY -> useCurrentLocationAsWalkBase
            else -> useCurrentLocationAsStart
        }

    // An unconfirmed draft tap takes priority over the stored point, so it shows at once. With no
    // draft and no active target the result is null.
    val activeMapPickerPoint: GeoPoint?
        get() = mapPickerDraftPoint ?: when (activeMapPickerTarget) {
            TripArchitectMapPickTarget.START -> mapStartPoint
            TripArchitectMapPickTarget.DESTINATION -> mapDestinationPoint
            null -> null
        }

    // Fallback order: the parsed destination, then the first basket item whose geometry summary
    // has a center, start or end (checked in that order), then the map start point, then the
    // center of the last discovery bounds. For example, with no destination, a first item with a
    // null summary and a second item holding only an end, the second item's end is used.
    val activeDiscoveryZoneCenter: GeoPoint?
        get() = mapDestinationPoint
            ?: basketItems.firstNotNullOfOrNull { item ->
                val summary = item.geometrySummary
                summary?.center ?: summary?.start ?: summary?.end
            }
            ?: mapStartPoint
            ?: lastDiscoveryMapBounds?.centerPoint()

    // The radius is stored in whole kilometres; the default of 10 gives 10000 metres.
    val discoveryRadiusMeters: Int
        get() = discoveryRadiusKm * 1_000

    val plannerIssues: List<PlannerRequestIssue>
        get() = plannerRequest.validationIssues()

    // Only text that was entered but does not parse is reported; blank fields are left to
    // plannerIssues. Start and walk-base text is ignored while the matching current-location
    // toggle is on, so stale typed values cannot block confirmation.
    val inputIssues: List<TripArchitectInputIssue>
        get() = buildList {
            // An issue is added only when hasPartialPoint holds for the pair and parsePoint still
            // fails on it.
            if (!useCurrentLocationAsStart && hasPartialPoint(startLatInput, startLonInput) &&
                parsePoint(startLatInput, startLonInput) == null
            ) {
                add(TripArchitectInputIssue.INVALID_START_COORDINATES)
            }
            if (hasPartialPoint(destinationLatInput, destinationLonInput) &&
                parsePoint(destinationLatInput, destinationLonInput) == null
            ) {
                add(TripArchitectInputIssue.INVALID_DESTINATION_COORDINATES)
            }
            if (!useCurrentLocationAsWalkBase && hasPartialPoint(walkBaseLatInput, walkBaseLonInput) &&
                parsePoint(walkBaseLatInput, walkBaseLonInput) == null
            ) {
                add(TripArchitectInputIssue.INVALID_WALK_BASE_COORDINATES)
            }
            // A blank limit is accepted here and becomes null or 0 in the request. Non-blank text
            // that toPositiveIntOrNull rejects is flagged.
            if (timeBudgetMinutesInput.isNotBlank() && timeBudgetMinutesInput.toPositiveIntOrNull() == null) {
                add(TripArchitectInputIssue.INVALID_TIME_BUDGET)
            }
            if (maxWalkMinutesInput.isNotBlank() && maxWalkMinutesInput.toPositiveIntOrNull() == null) {
                add(TripArchitectInputIssue.INVALID_WALK_LIMIT)
            }
            if (walkRadiusMetersInput.isNotBlank() && walkRadiusMetersInput.toPositiveIntOrNull() == null) {
                add(TripArchitectInputIssue.INVALID_WALK_RADIUS)
            }
            if (maxWalkMinutesTotalInput.isNotBlank() && maxWalkMinutesTotalInput.toPositiveIntOrNull() == null) {
                add(TripArchitectInputIssue.INVALID_TOTAL_WALK_LIMIT)
            }
            // The night count is checked only in OVERNIGHT_FIRST, the only mode whose request uses
            // the overnight settings.
            if (selectedMode == PlannerMode.OVERNIGHT_FIRST &&
                overnightNightCountInput.isNotBlank() &&
                overnightNightCountInput.toPositiveIntOrNull() == null
            ) {
                add(TripArchitectInputIssue.INVALID_OVERNIGHT_COUNT)
            }
        }

    // Requires both issue lists to be empty and no draft save, draft delete or session restore to
    // be in flight.
    val isReadyToConfirm: Boolean
        get() = plannerIssues.isEmpty() && inputIssues.isEmpty() && !isSavingDraft && !isDeletingDraft && !isRestoringSession

    // Beyond confirmation, a goal is needed. Walk-only mode needs none; other modes need either
    // non-blank direction text or a destination that parses.
    val isReadyToStartPlanning: Boolean
        get() = isReadyToConfirm &&
            (selectedMode == PlannerMode.WALK_ONLY || directionAreaInput.isNotBlank() || mapDestinationPoint != null)

    // Because && binds tighter than ||, this reads as: no busy flag is set, and either a confirmed
    // request with an active session exists or the inputs are ready to start planning. This lets
    // an already confirmed session generate candidates even if the current inputs no longer
    // validate.
    val isReadyToGenerateCandidates: Boolean
        get() = !isGeneratingCandidates &&
            !isSavingDraft &&
            !isDeletingDraft &&
            !isRestoringSession &&
            (confirmedRequest != null && activeSessionId != null || isReadyToStartPlanning)

    val hasPlanningMaterial: Boolean
        get() = basketItems.isNotEmpty()

    // When the server has returned no suggestions, the curated list is used instead. Either list
    // is then filtered by the selected content categories.
    val visibleHomeSuggestions: List<TripArchitectSuggestion>
        get() = homeSuggestions.ifEmpty { curatedTripArchitectSuggestions() }
            .visibleFor(selectedContentCategories)

    val isActiveBuilderWorkspace: Boolean
        get() = isWorkspaceOpen

    // Null until a request is confirmed. A selection that is no longer in candidatePlans falls
    // back to the first plan, and an empty plan list gives null.
    val activeCandidateId: String?
        get() {
            if (confirmedRequest == null) return null
            val selection = selectedCandidateId
            if (selection != null && candidatePlans.any { it.candidateId == selection }) {
                return selection
            }
            return candidatePlans.firstOrNull()?.candidateId
        }

    // The same fallback applies as for candidates. An unknown or null selected id gives the first
    // variant, and no variants gives null.
    val activeRoutePreviewVariant: TripArchitectRouteVariantUi?
        get() = selectedRoutePreviewVariantId?.let { selection ->
            routePreviewVariants.firstOrNull { it.variantId == selection }
        } ?: routePreviewVariants.firstOrNull()
}
