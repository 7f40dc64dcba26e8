/*
 * Exposes the trip planner screen's user actions as plain methods, each wrapping its arguments in
 * a TripArchitectIntent and passing it to the inherited intent(), so the UI never builds intents
 * itself. The TripArchitectContainer given at construction decides how each intent changes
 * TripArchitectUiState and which TripArchitectAction it emits; this class keeps no planner state
 * of its own. Every intent method forwards exactly one intent at once, except
 * updateVisibleMapBounds, which debounces rapid camera updates through a coroutine job held in the
 * only mutable field. The nested Factory builds the container from the application context.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.android.ContainerViewModel

/**
 * Quiet period in milliseconds that the map bounds must stay unchanged before they are sent; 250
 * keeps a continuous pan or zoom from producing one intent per camera frame.
 */
private const val VISIBLE_MAP_BOUNDS_DEBOUNCE_MILLIS = 250L

internal class TripArchitectViewModel(container: TripArchitectContainer) : ContainerViewModel<TripArchitectContainer, TripArchitectUiState, TripArchitectIntent, TripArchitectAction>(
    container = container
) {
    /**
     * Pending debounce job for updateVisibleMapBounds; null until the first call, and afterwards
     * it keeps pointing at the last launched job even once that job has finished or been
     * cancelled.
     */
    private var visibleMapBoundsJob: Job? = null

    fun selectMode(mode: PlannerMode) {
        intent(TripArchitectIntent.SelectMode(mode))
    }

    fun openWorkspace() {
        intent(TripArchitectIntent.OpenWorkspace)
    }

    fun closeWorkspace() {
        intent(TripArchitectIntent.CloseWorkspace)
    }

    fun selectWorkspaceTab(tab: TripArchitectWorkspaceTab) {
        intent(TripArchitectIntent.SelectWorkspaceTab(tab))
    }

    fun selectExploreMode(mode: TripArchitectExploreMode) {
        intent(TripArchitectIntent.SelectExploreMode(mode))
    }

    fun selectBottomSheetState(state: TripArchitectBottomSheetState) {
        intent(TripArchitectIntent.SelectBottomSheetState(state))
    }

    fun toggleBottomSheetSize() {
        intent(TripArchitectIntent.ToggleBottomSheetSize)
    }

    /**
     * openCriteria and openLayers send the same intent type and differ only in the
     * TripArchitectModalSheet value they pass.
     */
    fun openCriteria() {
        intent(TripArchitectIntent.OpenModalSheet(TripArchitectModalSheet.CRITERIA))
    }

    fun openLayers() {
        intent(TripArchitectIntent.OpenModalSheet(TripArchitectModalSheet.LAYERS))
    }

    fun closeModalSheet() {
        intent(TripArchitectIntent.CloseModalSheet)
    }

    fun selectCriteriaSection(section: TripArchitectCriteriaSection) {
        intent(TripArchitectIntent.SelectCriteriaSection(section))
    }

    fun updateDiscoveryRadius(radiusKm: Int) {
        intent(TripArchitectIntent.UpdateDiscoveryRadius(radiusKm))
    }

    fun selectDiscoveryScope(index: Int) {
        intent(TripArchitectIntent.SelectDiscoveryScope(index))
    }

    fun selectGravelPreference(index: Int) {
        intent(TripArchitectIntent.SelectGravelPreference(index))
    }

    fun selectOffroadPreference(index: Int) {
        intent(TripArchitectIntent.SelectOffroadPreference(index))
    }

    fun selectAdventureRoadPreference(index: Int) {
        intent(TripArchitectIntent.SelectAdventureRoadPreference(index))
    }

    fun selectAdventureDetourTolerance(index: Int) {
        intent(TripArchitectIntent.SelectAdventureDetourTolerance(index))
    }

    fun toggleMaximumLegalOsmOffroad(enabled: Boolean) {
        intent(TripArchitectIntent.ToggleMaximumLegalOsmOffroad(enabled))
    }

    fun selectMaxExtraTravelMinutes(index: Int) {
        intent(TripArchitectIntent.SelectMaxExtraTravelMinutes(index))
    }

    fun toggleShortAdventureInserts(enabled: Boolean) {
        intent(TripArchitectIntent.ToggleShortAdventureInserts(enabled))
    }

    fun selectWalkPreset(index: Int) {
        intent(TripArchitectIntent.SelectWalkPreset(index))
    }

    fun toggleContentCategory(category: TripArchitectContentCategory) {
        intent(TripArchitectIntent.ToggleContentCategory(category))
    }

    fun toggleMapLayer(layer: TripArchitectMapLayer) {
        intent(TripArchitectIntent.ToggleMapLayer(layer))
    }

    /**
     * This setter and the coordinate and minute setters below forward the raw String unparsed, so
     * empty or half-typed input such as "4" or "-" reaches the container as is and any validation
     * happens there.
     */
    fun updateDirectionArea(value: String) {
        intent(TripArchitectIntent.UpdateDirectionArea(value))
    }

    fun searchDestinationPlace() {
        intent(TripArchitectIntent.SearchDestinationPlace)
    }

    fun selectDestinationPlace(placeId: String) {
        intent(TripArchitectIntent.SelectDestinationPlace(placeId))
    }

    fun toggleCurrentLocationStart(enabled: Boolean) {
        intent(TripArchitectIntent.ToggleCurrentLocationStart(enabled))
    }

    fun updateStartLat(value: String) {
        intent(TripArchitectIntent.UpdateStartLat(value))
    }

    fun updateStartLon(value: String) {
        intent(TripArchitectIntent.UpdateStartLon(value))
    }

    fun updateDestinationLat(value: String) {
        intent(TripArchitectIntent.UpdateDestinationLat(value))
    }

    fun updateDestinationLon(value: String) {
        intent(TripArchitectIntent.UpdateDestinationLon(value))
    }

    fun selectMapPickTarget(target: TripArchitectMapPickTarget) {
        intent(TripArchitectIntent.SelectMapPickTarget(target))
    }

    /**
     * pickMapPoint sends its coordinates in one step, whereas the picker flow below uses
     * previewMapPoint for tentative taps and confirmMapPoint to commit.
     */
    fun pickMapPoint(lat: Double, lon: Double) {
        intent(TripArchitectIntent.PickMapPoint(lat, lon))
    }

    fun openMapPicker(target: TripArchitectMapPickTarget) {
        intent(TripArchitectIntent.OpenMapPicker(target))
    }

    fun closeMapPicker() {
        intent(TripArchitectIntent.CloseMapPicker)
    }

    fun previewMapPoint(lat: Double, lon: Double) {
        intent(TripArchitectIntent.PreviewMapPoint(lat, lon))
    }

    /**
     * ConfirmMapPoint carries no coordinates, so the point it commits can only come from state the
     * container already holds, such as an earlier preview.
     */
    fun confirmMapPoint() {
        intent(TripArchitectIntent.ConfirmMapPoint)
    }

    /**
     * Each call cancels the job still waiting and starts a new one, so only bounds that stay
     * untouched for 250 ms are sent. Example: with calls at 0, 100 and 300 ms, the 0 ms job is
     * cancelled at 100 and the 100 ms job at 300, because its send was due at 350; only the 300 ms
     * bounds are sent, at 550 ms.
     */
    fun updateVisibleMapBounds(bounds: ServerDiscoveryBoundingBoxDto) {
        // Cancelling a job that already sent its intent has no effect; cancelling one still inside
        // delay() stops it before intent() runs.
        visibleMapBoundsJob?.cancel()
        // viewModelScope is cancelled when the ViewModel is cleared, so bounds still waiting at
        // that point are dropped rather than sent.
        visibleMapBoundsJob = viewModelScope.launch {
            delay(VISIBLE_MAP_BOUNDS_DEBOUNCE_MILLIS)
            intent(TripArchitectIntent.UpdateVisibleMapBounds(bounds))
        }
    }

    /**
     * The id is nullable and passed through unchanged, so null reaches the container inside
     * SelectMapSuggestion like any other value.
     */
    fun selectMapSuggestion(suggestionId: String?) {
        intent(TripArchitectIntent.SelectMapSuggestion(suggestionId))
    }

    fun searchCurrentZone() {
        intent(TripArchitectIntent.SearchCurrentZone)
    }

    fun toggleCurrentLocationWalkBase(enabled: Boolean) {
        intent(TripArchitectIntent.ToggleCurrentLocationWalkBase(enabled))
    }

    fun updateWalkBaseLat(value: String) {
        intent(TripArchitectIntent.UpdateWalkBaseLat(value))
    }

    fun updateWalkBaseLon(value: String) {
        intent(TripArchitectIntent.UpdateWalkBaseLon(value))
    }

    fun updateTimeBudgetMinutes(value: String) {
        intent(TripArchitectIntent.UpdateTimeBudgetMinutes(value))
    }

    fun updateMaxWalkMinutes(value: String) {
        intent(TripArchitectIntent.UpdateMaxWalkMinutes(value))
    }

    fun updateWalkRadiusMeters(value: String) {
        intent(TripArchitectIntent.UpdateWalkRadiusMeters(value))
    }

    fun updateMaxWalkMinutesTotal(value: String) {
        intent(TripArchitectIntent.UpdateMaxWalkMinutesTotal(value))
    }

    fun selectRoutePreference(preference: RoutePreference) {
        intent(TripArchitectIntent.SelectRoutePreference(preference))
    }

    fun selectRouteVariantCount(count: Int) {
        intent(TripArchitectIntent.SelectRouteVariantCount(count))
    }

    fun updateScenicPriority(value: Double) {
        intent(TripArchitectIntent.UpdateScenicPriority(value))
    }

    fun updateDustTolerance(value: Double) {
        intent(TripArchitectIntent.UpdateDustTolerance(value))
    }

    fun selectOvernightPolicy(policy: OvernightPolicy) {
        intent(TripArchitectIntent.SelectOvernightPolicy(policy))
    }

    fun updateOvernightNightCount(value: String) {
        intent(TripArchitectIntent.UpdateOvernightNightCount(value))
    }

    fun toggleEveningWalk(enabled: Boolean) {
        intent(TripArchitectIntent.ToggleEveningWalk(enabled))
    }

    fun toggleMorningWalk(enabled: Boolean) {
        intent(TripArchitectIntent.ToggleMorningWalk(enabled))
    }

    fun confirmDraft() {
        intent(TripArchitectIntent.ConfirmDraft)
    }

    fun startPlanning() {
        intent(TripArchitectIntent.StartPlanning)
    }

    /**
     * Saving the current draft and starting a new one travel as a single intent, so the UI never
     * has to order two calls itself.
     */
    fun saveActiveDraftAndStartNew() {
        intent(TripArchitectIntent.SaveActiveDraftAndStartNew)
    }

    fun openSavedDraft(sessionId: String) {
        intent(TripArchitectIntent.OpenSavedDraft(sessionId))
    }

    /**
     * openSavedDraft and navigateSavedDraft both take a sessionId but send different intent types,
     * which leaves the distinction to the container.
     */
    fun navigateSavedDraft(sessionId: String) {
        intent(TripArchitectIntent.NavigateSavedDraft(sessionId))
    }

    fun deleteActiveDraft() {
        intent(TripArchitectIntent.DeleteActiveDraft)
    }

    fun refreshSession() {
        intent(TripArchitectIntent.RefreshSession)
    }

    fun refreshHomeSuggestions() {
        intent(TripArchitectIntent.RefreshHomeSuggestions)
    }

    fun addHomeSuggestionToPlan(suggestionId: String) {
        intent(TripArchitectIntent.AddHomeSuggestionToPlan(suggestionId))
    }

    fun generateLocalCandidates() {
        intent(TripArchitectIntent.GenerateLocalCandidates)
    }

    fun selectCandidate(candidateId: String) {
        intent(TripArchitectIntent.SelectCandidate(candidateId))
    }

    fun rerouteCandidateLeg(legId: String) {
        intent(TripArchitectIntent.RerouteCandidateLeg(legId))
    }

    fun startExecution() {
        intent(TripArchitectIntent.StartExecution)
    }

    fun stopExecution() {
        intent(TripArchitectIntent.StopExecution)
    }

    fun completeExecutionStage(stageIndex: Int) {
        intent(TripArchitectIntent.CompleteExecutionStage(stageIndex))
    }

    fun continueExecutionFromCurrentLocation() {
        intent(TripArchitectIntent.ContinueExecutionFromCurrentLocation)
    }

    /**
     * Sends the same stopZoneId and toStageIndex pair as moveStopZoneToStage below, but as
     * ApplyScheduleRepair, so the container can treat a repair apart from a manual move; named
     * arguments keep the two values from being swapped.
     */
    fun applyScheduleRepair(
        stopZoneId: String,
        toStageIndex: Int
    ) {
        intent(
            TripArchitectIntent.ApplyScheduleRepair(
                stopZoneId = stopZoneId,
                toStageIndex = toStageIndex
            )
        )
    }

    fun moveStopZoneToStage(
        stopZoneId: String,
        toStageIndex: Int
    ) {
        intent(
            TripArchitectIntent.MoveStopZoneToStage(
                stopZoneId = stopZoneId,
                toStageIndex = toStageIndex
            )
        )
    }

    fun generateWalkChain(zoneId: String) {
        intent(TripArchitectIntent.GenerateWalkChain(zoneId))
    }

    fun selectRoutePreviewVariant(variantId: String) {
        intent(TripArchitectIntent.SelectRoutePreviewVariant(variantId))
    }

    fun rerollRoutePreviewVariants() {
        intent(TripArchitectIntent.RerollRoutePreviewVariants)
    }

    fun selectRouteCorridorWidth(widthMeters: Int) {
        intent(TripArchitectIntent.SelectRouteCorridorWidth(widthMeters))
    }

    fun addRoutePreviewVariantToPlan(variantId: String) {
        intent(TripArchitectIntent.AddRoutePreviewVariantToPlan(variantId))
    }

    fun addRouteCorridorPoiToPlan(suggestionId: String) {
        intent(TripArchitectIntent.AddRouteCorridorPoiToPlan(suggestionId))
    }

    fun removeBasketItem(itemId: String) {
        intent(TripArchitectIntent.RemoveBasketItem(itemId))
    }

    fun changeBasketItemUsageMode(itemId: String, usageMode: BasketItemUsageMode) {
        intent(TripArchitectIntent.ChangeBasketItemUsageMode(itemId, usageMode))
    }

    fun dismissSessionMessage() {
        intent(TripArchitectIntent.DismissSessionMessage)
    }

    /**
     * Needed because the constructor takes a container argument that the default factory cannot
     * provide.
     */
    class Factory(
        private val context: Context
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not consulted; every request yields a TripArchitectViewModel cast to T,
         * which is why the unchecked-cast warning is suppressed.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only the application context reaches the container, so a container that outlives an
            // Activity does not keep that Activity's Context alive.
            val appContext = context.applicationContext
            return TripArchitectViewModel(TripArchitectContainer(appContext)) as T
        }
    }
}
