/*
 * Hosts the trip-planning screen: it obtains the screen's view model, follows its state and
 * one-shot actions, and passes every user event straight to a view model method.
 * TripArchitectScreen handles lifecycle work: it refreshes the session when the screen becomes
 * active and tells the host when to hide its surrounding chrome. TripArchitectContent is stateless
 * and draws from the state it is given. It shows either the builder workspace or the entry and
 * setup screen. Over that it adds the map picker and one modal sheet, when the state asks for
 * them.
 */
package com.example.tripforfun

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.respawn.flowmvi.compose.dsl.subscribeConsume
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Compile-time constant naming the map tile style, declared at top level so any map composable in
 * the package can read it without passing it down.
 */
const val TRIP_ARCHITECT_MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

/**
 * Entry composable for the screen. isActive tells the screen whether it is currently the visible
 * destination, and it gates both the session refresh and the chrome hiding. Both host callbacks
 * default to no-ops, so the screen also works when embedded without a host that reacts to them.
 */
@Composable
fun TripArchitectScreen(
    isActive: Boolean = true,
    onWorkspaceChromeHiddenChange: (Boolean) -> Unit = {},
    onExecutionStartedNavigateHome: () -> Unit = {}
) {
    // The context is read here only to build the view model factory below.
    val context = LocalContext.current
    // viewModel() returns the instance already held by the nearest ViewModelStoreOwner and uses
    // the factory only the first time. A new Factory object on each recomposition therefore does
    // not create a new view model.
    val viewModel = viewModel<TripArchitectViewModel>(
        factory = TripArchitectViewModel.Factory(context)
    )
    // subscribeConsume collects the store's state while this composable is in composition and
    // delegates it to state, so each new state recomposes the screen. The lambda receives one-shot
    // actions. Here, a navigation action after execution starts is forwarded to the host callback,
    // leaving it to the host to leave the screen.
    val state by viewModel.subscribeConsume { action ->
        when (action) {
            TripArchitectAction.NavigateToHomeAfterExecutionStarted ->
                onExecutionStartedNavigateHome()
        }
    }

    // Keyed on isActive, so the effect restarts every time the flag flips. Going from false to
    // true calls refreshSession once, and so does a first composition with isActive already true.
    // Going from true to false cancels the effect and refreshes nothing.
    LaunchedEffect(isActive, viewModel) {
        if (isActive) {
            viewModel.refreshSession()
        }
    }

    // Hides the surrounding chrome while the builder workspace or the map picker is shown.
    LaunchedEffect(
        isActive,
        state.isActiveBuilderWorkspace,
        state.activeMapPickerTarget
    ) {
        // The host gets true only when the screen is active and either the workspace or the map
        // picker is showing. For example, isActive = true, workspace off and a picker target set
        // gives true. isActive = false gives false even with the workspace open, so an inactive
        // screen never keeps the host's chrome hidden.
        onWorkspaceChromeHiddenChange(
            isActive &&
                (state.isActiveBuilderWorkspace || state.activeMapPickerTarget != null)
        )
    }

    // Keyed on Unit, so this runs once per entry into composition. Its disposal resets the chrome
    // to visible when the screen leaves composition, because the effect above would otherwise
    // leave the last hidden value in place. The disposal calls the callback captured at the first
    // composition, not a later lambda the host may pass.
    DisposableEffect(Unit) {
        onDispose {
            // Runs when the screen leaves composition, so a host that was told to hide its chrome
            // gets it back even if no false value was sent first.
            onWorkspaceChromeHiddenChange(false)
        }
    }

    // Each event is a bound method reference on the same view model instance, so the content layer
    // never touches the view model directly. The one exception is map bounds: the lambda drops
    // null bounds and forwards only non-null ones to updateVisibleMapBounds.
    TripArchitectContent(
        state = state,
        onModeSelected = viewModel::selectMode,
        onOpenWorkspace = viewModel::openWorkspace,
        onCloseWorkspace = viewModel::closeWorkspace,
        onWorkspaceTabSelected = viewModel::selectWorkspaceTab,
        onExploreModeSelected = viewModel::selectExploreMode,
        onBottomSheetStateSelected = viewModel::selectBottomSheetState,
        onToggleBottomSheetSize = viewModel::toggleBottomSheetSize,
        onOpenCriteria = viewModel::openCriteria,
        onOpenLayers = viewModel::openLayers,
        onCloseModalSheet = viewModel::closeModalSheet,
        onCriteriaSectionSelected = viewModel::selectCriteriaSection,
        onDiscoveryRadiusSelected = viewModel::updateDiscoveryRadius,
        onDiscoveryScopeSelected = viewModel::selectDiscoveryScope,
        onGravelPreferenceSelected = viewModel::selectGravelPreference,
        onOffroadPreferenceSelected = viewModel::selectOffroadPreference,
        onAdventureRoadPreferenceSelected = viewModel::selectAdventureRoadPreference,
        onAdventureDetourToleranceSelected = viewModel::selectAdventureDetourTolerance,
        onMaximumLegalOsmOffroadChange = viewModel::toggleMaximumLegalOsmOffroad,
        onMaxExtraTravelMinutesSelected = viewModel::selectMaxExtraTravelMinutes,
        onShortAdventureInsertsChange = viewModel::toggleShortAdventureInserts,
        onWalkPresetSelected = viewModel::selectWalkPreset,
        onContentCategoryToggle = viewModel::toggleContentCategory,
        onMapLayerToggle = viewModel::toggleMapLayer,
        onDirectionAreaChange = viewModel::updateDirectionArea,
        onDestinationPlaceSearch = viewModel::searchDestinationPlace,
        onDestinationPlaceSelected = viewModel::selectDestinationPlace,
        onUseCurrentStartChange = viewModel::toggleCurrentLocationStart,
        onStartLatChange = viewModel::updateStartLat,
        onStartLonChange = viewModel::updateStartLon,
        onDestinationLatChange = viewModel::updateDestinationLat,
        onDestinationLonChange = viewModel::updateDestinationLon,
        onOpenMapPicker = viewModel::openMapPicker,
        onMapPickTargetSelected = viewModel::selectMapPickTarget,
        onPickMapPoint = viewModel::pickMapPoint,
        onCloseMapPicker = viewModel::closeMapPicker,
        onPreviewMapPoint = viewModel::previewMapPoint,
        onConfirmMapPoint = viewModel::confirmMapPoint,
        onVisibleMapBoundsChange = { bounds -> bounds?.let(viewModel::updateVisibleMapBounds) },
        onMapSuggestionSelected = viewModel::selectMapSuggestion,
        onSearchCurrentZone = viewModel::searchCurrentZone,
        onHomeSuggestionAdd = viewModel::addHomeSuggestionToPlan,
        onRefreshHomeSuggestions = viewModel::refreshHomeSuggestions,
        onUseCurrentWalkBaseChange = viewModel::toggleCurrentLocationWalkBase,
        onWalkBaseLatChange = viewModel::updateWalkBaseLat,
        onWalkBaseLonChange = viewModel::updateWalkBaseLon,
        onTimeBudgetChange = viewModel::updateTimeBudgetMinutes,
        onMaxWalkChange = viewModel::updateMaxWalkMinutes,
        onWalkRadiusChange = viewModel::updateWalkRadiusMeters,
        onMaxWalkTotalChange = viewModel::updateMaxWalkMinutesTotal,
        onRoutePreferenceSelected = viewModel::selectRoutePreference,
        onRouteVariantCountSelected = viewModel::selectRouteVariantCount,
        onScenicPriorityChange = viewModel::updateScenicPriority,
        onDustToleranceChange = viewModel::updateDustTolerance,
        onOvernightPolicySelected = viewModel::selectOvernightPolicy,
        onNightCountChange = viewModel::updateOvernightNightCount,
        onEveningWalkChange = viewModel::toggleEveningWalk,
        onMorningWalkChange = viewModel::toggleMorningWalk,
        onConfirmDraft = viewModel::confirmDraft,
        onStartPlanning = viewModel::startPlanning,
        onSaveActiveDraftAndStartNew = viewModel::saveActiveDraftAndStartNew,
        onSavedDraftOpen = viewModel::openSavedDraft,
        onSavedDraftNavigate = viewModel::navigateSavedDraft,
        onDeleteDraft = viewModel::deleteActiveDraft,
        onGenerateCandidates = viewModel::generateLocalCandidates,
        onCandidateSelected = viewModel::selectCandidate,
        onCandidateLegReroute = viewModel::rerouteCandidateLeg,
        onStartExecution = viewModel::startExecution,
        onStopExecution = viewModel::stopExecution,
        onCompleteExecutionStage = viewModel::completeExecutionStage,
        onContinueExecutionFromCurrentLocation = viewModel::continueExecutionFromCurrentLocation,
        onApplyScheduleRepair = viewModel::applyScheduleRepair,
        onMoveStopZoneToStage = viewModel::moveStopZoneToStage,
        onGenerateWalkChain = viewModel::generateWalkChain,
        onRoutePreviewVariantSelected = viewModel::selectRoutePreviewVariant,
        onRoutePreviewReroll = viewModel::rerollRoutePreviewVariants,
        onRouteCorridorWidthSelected = viewModel::selectRouteCorridorWidth,
        onRoutePreviewVariantAddToPlan = viewModel::addRoutePreviewVariantToPlan,
        onRouteCorridorPoiAddToPlan = viewModel::addRouteCorridorPoiToPlan,
        onBasketItemRemove = viewModel::removeBasketItem,
        onBasketItemUsageModeChange = viewModel::changeBasketItemUsageMode,
        onDismissSessionMessage = viewModel::dismissSessionMessage,
    )
}

// Draws the full-screen background, the active workspace or entry screen,
// the map picker dialog, and the criteria or layers sheet.
@Composable
fun TripArchitectContent(
    state: TripArchitectUiState,
    onModeSelected: (PlannerMode) -> Unit,
    onOpenWorkspace: () -> Unit,
    onCloseWorkspace: () -> Unit,
    onWorkspaceTabSelected: (TripArchitectWorkspaceTab) -> Unit,
    onExploreModeSelected: (TripArchitectExploreMode) -> Unit,
    onBottomSheetStateSelected: (TripArchitectBottomSheetState) -> Unit,
    onToggleBottomSheetSize: () -> Unit,
    onOpenCriteria: () -> Unit,
    onOpenLayers: () -> Unit,
    onCloseModalSheet: () -> Unit,
    onCriteriaSectionSelected: (TripArchitectCriteriaSection) -> Unit,
    onDiscoveryRadiusSelected: (Int) -> Unit,
    onDiscoveryScopeSelected: (Int) -> Unit,
    onGravelPreferenceSelected: (Int) -> Unit,
    onOffroadPreferenceSelected: (Int) -> Unit,
    onAdventureRoadPreferenceSelected: (Int) -> Unit,
    onAdventureDetourToleranceSelected: (Int) -> Unit,
    onMaximumLegalOsmOffroadChange: (Boolean) -> Unit,
    onMaxExtraTravelMinutesSelected: (Int) -> Unit,
    onShortAdventureInsertsChange: (Boolean) -> Unit,
    onWalkPresetSelected: (Int) -> Unit,
    onContentCategoryToggle: (TripArchitectContentCategory) -> Unit,
    onMapLayerToggle: (TripArchitectMapLayer) -> Unit,
    onDirectionAreaChange: (String) -> Unit,
    onDestinationPlaceSearch: () -> Unit,
    onDestinationPlaceSelected: (String) -> Unit,
    onUseCurrentStartChange: (Boolean) -> Unit,
    onStartLatChange: (String) -> Unit,
    onStartLonChange: (String) -> Unit,
    onDestinationLatChange: (String) -> Unit,
    onDestinationLonChange: (String) -> Unit,
    onOpenMapPicker: (TripArchitectMapPickTarget) -> Unit,
    onMapPickTargetSelected: (TripArchitectMapPickTarget) -> Unit,
    onPickMapPoint: (Double, Double) -> Unit,
    onCloseMapPicker: () -> Unit,
    onPreviewMapPoint: (Double, Double) -> Unit,
    onConfirmMapPoint: () -> Unit,
    onVisibleMapBoundsChange: (ServerDiscoveryBoundingBoxDto?) -> Unit,
    onMapSuggestionSelected: (String) -> Unit,
    onSearchCurrentZone: () -> Unit,
    onHomeSuggestionAdd: (String) -> Unit,
    onRefreshHomeSuggestions: () -> Unit,
    onUseCurrentWalkBaseChange: (Boolean) -> Unit,
    onWalkBaseLatChange: (String) -> Unit,
    onWalkBaseLonChange: (String) -> Unit,
    onTimeBudgetChange: (String) -> Unit,
    onMaxWalkChange: (String) -> Unit,
    onWalkRadiusChange: (String) -> Unit,
    onMaxWalkTotalChange: (String) -> Unit,
    onRoutePreferenceSelected: (RoutePreference) -> Unit,
    onRouteVariantCountSelected: (Int) -> Unit,
    onScenicPriorityChange: (Double) -> Unit,
    onDustToleranceChange: (Double) -> Unit,
    onOvernightPolicySelected: (OvernightPolicy) -> Unit,
    onNightCountChange: (String) -> Unit,
    onEveningWalkChange: (Boolean) -> Unit,
    onMorningWalkChange: (Boolean) -> Unit,
    onConfirmDraft: () -> Unit,
    onStartPlanning: () -> Unit,
    onSaveActiveDraftAndStartNew: () -> Unit,
    onSavedDraftOpen: (String) -> Unit,
    onSavedDraftNavigate: (String) -> Unit,
    onDeleteDraft: () -> Unit,
    onGenerateCandidates: () -> Unit,
    onCandidateSelected: (String) -> Unit,
    onCandidateLegReroute: (String) -> Unit,
    onStartExecution: () -> Unit,
    onStopExecution: () -> Unit,
    onCompleteExecutionStage: (Int) -> Unit,
    onContinueExecutionFromCurrentLocation: () -> Unit,
    onApplyScheduleRepair: (String, Int) -> Unit,
    onMoveStopZoneToStage: (String, Int) -> Unit,
    onGenerateWalkChain: (String) -> Unit,
    onRoutePreviewVariantSelected: (String) -> Unit,
    onRoutePreviewReroll: () -> Unit,
    onRouteCorridorWidthSelected: (Int) -> Unit,
    onRoutePreviewVariantAddToPlan: (String) -> Unit,
    onRouteCorridorPoiAddToPlan: (String) -> Unit,
    onBasketItemRemove: (String) -> Unit,
    onBasketItemUsageModeChange: (String, BasketItemUsageMode) -> Unit,
    onDismissSessionMessage: () -> Unit
) {
    // Combines choosing a criteria section with opening the criteria sheet, so callers open it
    // already focused. For example, openCriteria(section) calls onCriteriaSectionSelected(section)
    // and then onOpenCriteria(). remember rebuilds the lambda only when one of the two callbacks
    // changes identity, which keeps its identity stable for the workspace and entry screens it is
    // passed to.
    val openCriteria = remember(onCriteriaSectionSelected, onOpenCriteria) {
        { section: TripArchitectCriteriaSection ->
            onCriteriaSectionSelected(section)
            // Runs after the section is chosen, so the section selection is requested before the
            // sheet is opened.
            onOpenCriteria()
        }
    }
    // Fills the screen with the app background. Box places its children in call order, so anything
    // drawn in place by the picker or sheet code comes after, and above, the workspace or entry
    // screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ArchitectColors.AppBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Only one of the two branches is in composition at a time. Switching the flag removes the
        // other branch, along with any state it held with remember.
        if (state.isActiveBuilderWorkspace) {
            // The workspace receives the combined openCriteria rather than the raw open callback,
            // so opening criteria from here always sets a section first. The many criteria value
            // setters are not passed here; they go only to the criteria sheet below.
            ActiveBuilderWorkspace(
                state = state,
                onClose = onCloseWorkspace,
                onWorkspaceTabSelected = onWorkspaceTabSelected,
                onExploreModeSelected = onExploreModeSelected,
                onBottomSheetStateSelected = onBottomSheetStateSelected,
                onToggleBottomSheetSize = onToggleBottomSheetSize,
                onOpenCriteria = openCriteria,
                onContentCategoryToggle = onContentCategoryToggle,
                onOpenLayers = onOpenLayers,
                onGenerateCandidates = onGenerateCandidates,
                onCandidateSelected = onCandidateSelected,
                onCandidateLegRerouteRequested = onCandidateLegReroute,
                onStartExecution = onStartExecution,
                onStopExecution = onStopExecution,
                onCompleteExecutionStage = onCompleteExecutionStage,
                onContinueExecutionFromCurrentLocation = onContinueExecutionFromCurrentLocation,
                onApplyScheduleRepair = onApplyScheduleRepair,
                onMoveStopZoneToStage = onMoveStopZoneToStage,
                onGenerateWalkChain = onGenerateWalkChain,
                onRoutePreviewVariantSelected = onRoutePreviewVariantSelected,
                onRoutePreviewReroll = onRoutePreviewReroll,
                onRouteCorridorWidthSelected = onRouteCorridorWidthSelected,
                onRoutePreviewVariantAddToPlan = onRoutePreviewVariantAddToPlan,
                onRouteCorridorPoiAddToPlan = onRouteCorridorPoiAddToPlan,
                onBasketItemRemove = onBasketItemRemove,
                onBasketItemUsageModeChange = onBasketItemUsageModeChange,
                onDeleteDraft = onDeleteDraft,
                onVisibleMapBoundsChange = onVisibleMapBoundsChange,
                onMapSuggestionSelected = onMapSuggestionSelected,
                onSearchCurrentZone = onSearchCurrentZone,
                onHomeSuggestionAdd = onHomeSuggestionAdd,
                onDismissMessage = onDismissSessionMessage,
                onMapPickTargetSelected = onMapPickTargetSelected,
                onPickMapPoint = onPickMapPoint
            )
        } else {
            // The entry and setup screen gets the start, destination, walk base, overnight and
            // draft callbacks. It also gets the same combined openCriteria as the workspace, so
            // criteria open the same way from both branches.
            TripArchitectEntryAndSetup(
                state = state,
                onOpenWorkspace = onOpenWorkspace,
                onOpenCriteria = openCriteria,
                onContentCategoryToggle = onContentCategoryToggle,
                onDirectionAreaChange = onDirectionAreaChange,
                onDestinationPlaceSearch = onDestinationPlaceSearch,
                onDestinationPlaceSelected = onDestinationPlaceSelected,
                onOpenMapPicker = onOpenMapPicker,
                onStartPlanning = onStartPlanning,
                onSaveActiveDraftAndStartNew = onSaveActiveDraftAndStartNew,
                onSavedDraftOpen = onSavedDraftOpen,
                onSavedDraftNavigate = onSavedDraftNavigate,
                onDeleteDraft = onDeleteDraft,
                onHomeSuggestionAdd = onHomeSuggestionAdd,
                onModeSelected = onModeSelected,
                onUseCurrentStartChange = onUseCurrentStartChange,
                onStartLatChange = onStartLatChange,
                onStartLonChange = onStartLonChange,
                onDestinationLatChange = onDestinationLatChange,
                onDestinationLonChange = onDestinationLonChange,
                onUseCurrentWalkBaseChange = onUseCurrentWalkBaseChange,
                onWalkBaseLatChange = onWalkBaseLatChange,
                onWalkBaseLonChange = onWalkBaseLonChange,
                onOvernightPolicySelected = onOvernightPolicySelected,
                onNightCountChange = onNightCountChange,
                onEveningWalkChange = onEveningWalkChange,
                onMorningWalkChange = onMorningWalkChange,
                onConfirmDraft = onConfirmDraft,
                onRefreshHomeSuggestions = onRefreshHomeSuggestions,
                onDismissMessage = onDismissSessionMessage
            )
        }
        // The picker is composed whenever the state holds a target, whichever branch is showing,
        // and it goes away only when that target becomes null. The same field also drives the
        // chrome-hiding effect in TripArchitectScreen.
        state.activeMapPickerTarget?.let { target ->
            TripArchitectMapPickerDialog(
                state = state,
                target = target,
                onClose = onCloseMapPicker,
                onPreviewMapPoint = onPreviewMapPoint,
                onConfirm = onConfirmMapPoint
            )
        }
        // The modal sheet is chosen only by activeModalSheet. Nothing here stops it from being
        // composed alongside the map picker when both are set.
        state.activeModalSheet?.let { sheet ->
            when (sheet) {
                // The criteria sheet receives every criteria setter and closes through the shared
                // onCloseModalSheet callback. Which section it shows comes from state, the same
                // state that openCriteria updates.
                TripArchitectModalSheet.CRITERIA -> {
                    CriteriaSheetDialog(
                        state = state,
                        onClose = onCloseModalSheet,
                        onCriteriaSectionSelected = onCriteriaSectionSelected,
                        onDiscoveryRadiusSelected = onDiscoveryRadiusSelected,
                        onDiscoveryScopeSelected = onDiscoveryScopeSelected,
                        onGravelPreferenceSelected = onGravelPreferenceSelected,
                        onOffroadPreferenceSelected = onOffroadPreferenceSelected,
                        onAdventureRoadPreferenceSelected = onAdventureRoadPreferenceSelected,
                        onAdventureDetourToleranceSelected = onAdventureDetourToleranceSelected,
                        onMaximumLegalOsmOffroadChange = onMaximumLegalOsmOffroadChange,
                        onMaxExtraTravelMinutesSelected = onMaxExtraTravelMinutesSelected,
                        onShortAdventureInsertsChange = onShortAdventureInsertsChange,
                        onWalkPresetSelected = onWalkPresetSelected,
                        onContentCategoryToggle = onContentCategoryToggle,
                        onTimeBudgetChange = onTimeBudgetChange,
                        onMaxWalkChange = onMaxWalkChange,
                        onWalkRadiusChange = onWalkRadiusChange,
                        onMaxWalkTotalChange = onMaxWalkTotalChange,
                        onRoutePreferenceSelected = onRoutePreferenceSelected,
                        onRouteVariantCountSelected = onRouteVariantCountSelected,
                        onScenicPriorityChange = onScenicPriorityChange,
                        onDustToleranceChange = onDustToleranceChange
                    )
                }
                // The layers sheet needs only the layer toggle. It shares the close callback with
                // the criteria sheet, so closing either one goes through the same view model
                // method.
                TripArchitectModalSheet.LAYERS -> {
                    LayersSheetDialog(
                        state = state,
                        onClose = onCloseModalSheet,
                        onMapLayerToggle = onMapLayerToggle
                    )
                }
            }
        }

    }
}
