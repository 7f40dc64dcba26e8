package com.example.tripforfun

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.respawn.flowmvi.compose.dsl.subscribeConsume

const val TRIP_ARCHITECT_MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

/**
 * The defaults let the screen run without a host. It counts as active, and chrome changes and the
 * post-execution navigation are ignored.
 */
@Composable
fun TripArchitectScreen(
    isActive: Boolean = true,
    onWorkspaceChromeHiddenChange: (Boolean) -> Unit = {},
    onExecutionStartedNavigateHome: () -> Unit = {}
) {
    val context = LocalContext.current
    // The factory is used only when no view model exists yet in the current store owner. Later
    // recompositions return the same instance, created with the context from its first
    // composition.
    val viewModel = viewModel<TripArchitectViewModel>(
        factory = TripArchitectViewModel.Factory(context)
    )
    // Collects state and consumes one-shot actions. The when has to cover every
    // TripArchitectAction, so adding an action means handling it here.
    val state by viewModel.subscribeConsume { action ->
        when (action) {
            TripArchitectAction.NavigateToHomeAfterExecutionStarted ->
                onExecutionStartedNavigateHome()
        }
    }

    // Refreshes the session each time the screen becomes active again, or when a different view
    // model instance is supplied. Becoming inactive triggers nothing.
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
        // An inactive screen always reports false, even if a workspace or map picker is still open
        // in state. This lets another screen take over the chrome.
        onWorkspaceChromeHiddenChange(
            isActive &&
                (state.isActiveBuilderWorkspace || state.activeMapPickerTarget != null)
        )
    }

    // Keyed on Unit, so this runs only when the screen leaves composition. Without it, the
    // surrounding chrome would stay hidden, because the effect below only reports while the screen
    // is composed.
    DisposableEffect(Unit) {
        onDispose {
            onWorkspaceChromeHiddenChange(false)
        }
    }

    // The content only receives state and forwards every user event to the view model, so all
    // behaviour changes belong in the view model.
    TripArchitectContent(
        state = state,
        onSelectMode = viewModel::selectMode,
        onOpenWorkspace = viewModel::openWorkspace,
        onCloseWorkspace = viewModel::closeWorkspace,
        onSelectWorkspaceTab = viewModel::selectWorkspaceTab,
        onSelectExploreMode = viewModel::selectExploreMode,
        onSelectBottomSheetState = viewModel::selectBottomSheetState,
        onToggleBottomSheetSize = viewModel::toggleBottomSheetSize,
        onOpenCriteriaModal = viewModel::openCriteria,
        onOpenLayersModal = viewModel::openLayers,
        onCloseModalSheet = viewModel::closeModalSheet,
        onSelectCriteriaSection = viewModel::selectCriteriaSection,
        onUpdateDiscoveryRadius = viewModel::updateDiscoveryRadius,
        onSelectDiscoveryScope = viewModel::selectDiscoveryScope,
        onSelectGravelPreference = viewModel::selectGravelPreference,
        onSelectOffroadPreference = viewModel::selectOffroadPreference,
        onSelectAdventureRoadPreference = viewModel::selectAdventureRoadPreference,
        onSelectAdventureDetourTolerance = viewModel::selectAdventureDetourTolerance,
        onToggleMaximumLegalOsmOffroad = viewModel::toggleMaximumLegalOsmOffroad,
        onSelectMaxExtraTravelMinutes = viewModel::selectMaxExtraTravelMinutes,
        onToggleShortAdventureInserts = viewModel::toggleShortAdventureInserts,
        onSelectWalkPreset = viewModel::selectWalkPreset,
        onToggleContentCategory = viewModel::toggleContentCategory,
        onToggleMapLayer = viewModel::toggleMapLayer,
        onUpdateDirectionArea = viewModel::updateDirectionArea,
        onSearchDestinationPlace = viewModel::searchDestinationPlace,
        onSelectDestinationPlace = viewModel::selectDestinationPlace,
        onToggleCurrentLocationStart = viewModel::toggleCurrentLocationStart,
        onUpdateStartLat = viewModel::updateStartLat,
        onUpdateStartLon = viewModel::updateStartLon,
        onUpdateDestinationLat = viewModel::updateDestinationLat,
        onUpdateDestinationLon = viewModel::updateDestinationLon,
        onOpenMapPicker = viewModel::openMapPicker,
        onCloseMapPicker = viewModel::closeMapPicker,
        onPreviewMapPickerPoint = viewModel::previewMapPoint,
        onConfirmMapPickerPoint = viewModel::confirmMapPoint,
        onUpdateMapPickerVisibleBounds = viewModel::updateVisibleMapBounds,
        onSelectMapSuggestion = viewModel::selectMapSuggestion,
        onSearchCurrentZone = viewModel::searchCurrentZone,
        onAddHomeSuggestionToPlan = viewModel::addHomeSuggestionToPlan,
        onToggleCurrentLocationWalkBase = viewModel::toggleCurrentLocationWalkBase,
        onUpdateWalkBaseLat = viewModel::updateWalkBaseLat,
        onUpdateWalkBaseLon = viewModel::updateWalkBaseLon,
        onUpdateTimeBudgetMinutes = viewModel::updateTimeBudgetMinutes,
        onUpdateMaxWalkMinutes = viewModel::updateMaxWalkMinutes,
        onUpdateWalkRadiusMeters = viewModel::updateWalkRadiusMeters,
        onUpdateMaxWalkMinutesTotal = viewModel::updateMaxWalkMinutesTotal,
        onSelectRoutePreference = viewModel::selectRoutePreference,
        onSelectRouteVariantCount = viewModel::selectRouteVariantCount,
        onUpdateScenicPriority = viewModel::updateScenicPriority,
        onUpdateDustTolerance = viewModel::updateDustTolerance,
        onSelectOvernightPolicy = viewModel::selectOvernightPolicy,
        onUpdateOvernightNightCount = viewModel::updateOvernightNightCount,
        onToggleEveningWalk = viewModel::toggleEveningWalk,
        onToggleMorningWalk = viewModel::toggleMorningWalk,
        onConfirmDraft = viewModel::confirmDraft,
        onStartPlanning = viewModel::startPlanning,
        onSaveDraftAndStartNew = viewModel::saveActiveDraftAndStartNew,
        onOpenSavedDraft = viewModel::openSavedDraft,
        onNavigateToSavedDraft = viewModel::navigateSavedDraft,
        onDeleteDraft = viewModel::deleteActiveDraft,
        onGenerateLocalCandidates = viewModel::generateLocalCandidates,
        onSelectCandidate = viewModel::selectCandidate,
        onRerouteCandidateLeg = viewModel::rerouteCandidateLeg,
        onStartExecution = viewModel::startExecution,
        onStopExecution = viewModel::stopExecution,
        onCompleteExecutionStage = viewModel::completeExecutionStage,
        onContinueExecutionFromCurrentLocation = viewModel::continueExecutionFromCurrentLocation,
        onApplyScheduleRepair = viewModel::applyScheduleRepair,
        onMoveStopZoneToStage = viewModel::moveStopZoneToStage,
        onGenerateWalkChain = viewModel::generateWalkChain,
        onSelectRoutePreviewVariant = viewModel::selectRoutePreviewVariant,
        onRerollRoutePreview = viewModel::rerollRoutePreviewVariants,
        onSelectRouteCorridorWidth = viewModel::selectRouteCorridorWidth,
        onAddRoutePreviewVariantToPlan = viewModel::addRoutePreviewVariantToPlan,
        onAddRouteCorridorPoiToPlan = viewModel::addRouteCorridorPoiToPlan,
        onRemoveBasketItem = viewModel::removeBasketItem,
        onChangeBasketItemUsageMode = viewModel::changeBasketItemUsageMode,
        onDismissSessionMessage = viewModel::dismissSessionMessage,
    )
}
