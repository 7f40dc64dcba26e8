/*
 * Declares the closed set of actions the trip planner's FlowMVI store can receive, as one sealed
 * interface built on MVIIntent. Actions without arguments are data objects, so each has exactly
 * one instance. Actions with payloads are data classes, so two intents with equal fields compare
 * equal and share a hash. Because the interface is sealed, a when over TripArchitectIntent can be
 * exhaustive, and adding a case forces every such exhaustive when to handle it. The intents hold
 * no logic; they only carry values to the handler.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface TripArchitectIntent : MVIIntent {
    data object RefreshSession : TripArchitectIntent
    data object DismissSessionMessage : TripArchitectIntent
    data object StartPlanning : TripArchitectIntent
    data object OpenWorkspace : TripArchitectIntent
    data object CloseWorkspace : TripArchitectIntent
    data object RefreshHomeSuggestions : TripArchitectIntent
    /**
     * Unlike the other suggestion intents, this id is nullable, so a handler must treat null as a
     * valid payload rather than a missing one.
     */
    data class SelectMapSuggestion(val suggestionId: String?) : TripArchitectIntent
    data class AddHomeSuggestionToPlan(val suggestionId: String) : TripArchitectIntent
    data class SelectRoutePreviewVariant(val variantId: String) : TripArchitectIntent
    data class AddRoutePreviewVariantToPlan(val variantId: String) : TripArchitectIntent
    data object RerollRoutePreviewVariants : TripArchitectIntent
    data class AddRouteCorridorPoiToPlan(val suggestionId: String) : TripArchitectIntent
    data class RemoveBasketItem(val itemId: String) : TripArchitectIntent
    /**
     * Nothing here checks that itemId names an existing basket item; a handler has to cope with an
     * unknown id.
     */
    data class ChangeBasketItemUsageMode(
        val itemId: String,
        val usageMode: BasketItemUsageMode,
    ) : TripArchitectIntent
    data object GenerateLocalCandidates : TripArchitectIntent
    data object ConfirmDraft : TripArchitectIntent
    data object DeleteActiveDraft : TripArchitectIntent
    data class OpenSavedDraft(val sessionId: String) : TripArchitectIntent
    data class NavigateSavedDraft(val sessionId: String) : TripArchitectIntent
    /**
     * The stage index is a plain Int with no range check here, so negative or out-of-range values
     * can reach the handler.
     */
    data class CompleteExecutionStage(val stageIndex: Int) : TripArchitectIntent
    data class MoveStopZoneToStage(
        val stopZoneId: String,
        val toStageIndex: Int,
    ) : TripArchitectIntent
    /**
     * This has the same fields as MoveStopZoneToStage but is a separate type, so data class
     * equality never treats the two as the same intent even with identical values.
     */
    data class ApplyScheduleRepair(
        val stopZoneId: String,
        val toStageIndex: Int,
    ) : TripArchitectIntent
    data class RerouteCandidateLeg(val legId: String) : TripArchitectIntent
    data object ContinueExecutionFromCurrentLocation : TripArchitectIntent
    data object StartExecution : TripArchitectIntent
    data object StopExecution : TripArchitectIntent
    data class OpenModalSheet(val sheet: TripArchitectModalSheet) : TripArchitectIntent

    data object CloseModalSheet : TripArchitectIntent
    data class OpenMapPicker(val target: TripArchitectMapPickTarget) : TripArchitectIntent
    data object CloseMapPicker : TripArchitectIntent
    /**
     * Preview and pick carry identical coordinates yet are distinct types, so a handler can treat
     * them differently. The doubles are not range-checked, so any latitude or longitude value can
     * arrive.
     */
    data class PreviewMapPoint(
        val lat: Double,
        val lon: Double,
    ) : TripArchitectIntent

    data class PickMapPoint(
        val lat: Double,
        val lon: Double,
    ) : TripArchitectIntent

    /**
     * No coordinates are carried, so the confirmed point must come from state set by an earlier
     * preview or pick intent.
     */
    data object ConfirmMapPoint : TripArchitectIntent
    data object SearchCurrentZone : TripArchitectIntent
    data object SearchDestinationPlace : TripArchitectIntent
    data class SelectDestinationPlace(val placeId: String) : TripArchitectIntent

    data object SaveActiveDraftAndStartNew : TripArchitectIntent
    data class UpdateVisibleMapBounds(val bounds: ServerDiscoveryBoundingBoxDto) : TripArchitectIntent
    data class SelectExploreMode(val mode: TripArchitectExploreMode) : TripArchitectIntent
    data class SelectCandidate(val candidateId: String) : TripArchitectIntent
    data class SelectMapPickTarget(val target: TripArchitectMapPickTarget) : TripArchitectIntent
    data class ToggleMapLayer(val layer: TripArchitectMapLayer) : TripArchitectIntent
    data class SelectWorkspaceTab(val tab: TripArchitectWorkspaceTab) : TripArchitectIntent
    data class SelectBottomSheetState(val state: TripArchitectBottomSheetState) : TripArchitectIntent
    data object ToggleBottomSheetSize : TripArchitectIntent
    data class SelectMode(val mode: PlannerMode) : TripArchitectIntent
    /**
     * Coordinate and numeric fields in these Update intents are raw text. They are not parsed
     * here, so they may be empty or non-numeric when handled.
     */
    data class UpdateStartLat(val value: String) : TripArchitectIntent
    data class UpdateStartLon(val value: String) : TripArchitectIntent
    data class UpdateDestinationLat(val value: String) : TripArchitectIntent
    data class UpdateDestinationLon(val value: String) : TripArchitectIntent
    data class ToggleCurrentLocationStart(val enabled: Boolean) : TripArchitectIntent
    data class ToggleCurrentLocationWalkBase(val enabled: Boolean) : TripArchitectIntent
    data class UpdateWalkBaseLat(val value: String) : TripArchitectIntent
    data class UpdateWalkBaseLon(val value: String) : TripArchitectIntent
    data class UpdateWalkRadiusMeters(val value: String) : TripArchitectIntent
    data class UpdateMaxWalkMinutes(val value: String) : TripArchitectIntent
    data class UpdateMaxWalkMinutesTotal(val value: String) : TripArchitectIntent
    data class UpdateTimeBudgetMinutes(val value: String) : TripArchitectIntent
    data class SelectCriteriaSection(val section: TripArchitectCriteriaSection) : TripArchitectIntent
    data class SelectRoutePreference(val preference: RoutePreference) : TripArchitectIntent
    /**
     * These selections carry only an Int index, not the chosen value. No bounds are enforced here,
     * so any range check belongs where the intent is handled.
     */
    data class SelectGravelPreference(val index: Int) : TripArchitectIntent
    data class SelectOffroadPreference(val index: Int) : TripArchitectIntent
    /**
     * Slider-style values arrive as unbounded Doubles, so clamping, if any, happens in the
     * handler.
     */
    data class UpdateDustTolerance(val value: Double) : TripArchitectIntent
    data class SelectMaxExtraTravelMinutes(val index: Int) : TripArchitectIntent
    data class SelectRouteCorridorWidth(val widthMeters: Int) : TripArchitectIntent
    data class ToggleMaximumLegalOsmOffroad(val enabled: Boolean) : TripArchitectIntent
    data class ToggleShortAdventureInserts(val enabled: Boolean) : TripArchitectIntent
    data class UpdateScenicPriority(val value: Double) : TripArchitectIntent
    data class SelectAdventureDetourTolerance(val index: Int) : TripArchitectIntent
    data class SelectAdventureRoadPreference(val index: Int) : TripArchitectIntent
    /**
     * Unlike the index-based selections around it, this takes the count itself. It is still an
     * unchecked Int, so zero or negative counts are possible.
     */
    data class SelectRouteVariantCount(val count: Int) : TripArchitectIntent
    data class SelectDiscoveryScope(val index: Int) : TripArchitectIntent
    data class ToggleContentCategory(val category: TripArchitectContentCategory) : TripArchitectIntent
    data class UpdateDirectionArea(val value: String) : TripArchitectIntent
    data class UpdateDiscoveryRadius(val radiusKm: Int) : TripArchitectIntent
    data class SelectWalkPreset(val index: Int) : TripArchitectIntent
    data class ToggleMorningWalk(val enabled: Boolean) : TripArchitectIntent
    data class ToggleEveningWalk(val enabled: Boolean) : TripArchitectIntent
    /**
     * The zone id is passed as given. Nothing here guarantees it matches a known zone.
     */
    data class GenerateWalkChain(val zoneId: String) : TripArchitectIntent
    data class SelectOvernightPolicy(val policy: OvernightPolicy) : TripArchitectIntent
    /**
     * The night count is text like the other Update fields, so a handler must cope with
     * non-numeric input.
     */
    data class UpdateOvernightNightCount(val value: String) : TripArchitectIntent
}
