/*
 * Builds the trip architect's Compose UI from one TripArchitectUiState snapshot and passes every
 * user action back through callback lambdas. Apart from remembered scroll positions, the
 * composables here keep no state of their own. The entry screen and the workspace share SoftPanel,
 * ArchitectModeChip, IndexedOptions and ArchitectMessages. The workspace picks one of three sheet
 * builders from the selected tab. Chip rows made by IndexedOptions report a zero-based index, and
 * each caller maps that index back to an enum entry or a list value, so a label list must stay in
 * the same order as the values it indexes.
 */
package com.example.tripforfun

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/*
 * The architect's screens and sheets: the entry screen with its setup, the open workspace with
 * its map and tab sheet, the criteria and layers sheets, and the small pieces they share.
 */

@Composable
internal fun SoftPanel(content: @Composable ColumnScope.() -> Unit) {
    // A full-width rounded panel with a light fill and a 1 dp border. Callers stack several Text
    // rows in it, and the Column below puts 6 dp between them.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = ArchitectColors.SaladUltraSoft,
        border = BorderStroke(1.dp, ArchitectColors.SaladBorder),
    ) {
        // The caller's lambda becomes the Column's content directly, so it runs in ColumnScope and
        // can use weight or align on its own children.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/**
 * Every chip-style choice in this file goes through here, including tabs, options and toggles.
 * maxLines = 1 keeps a long localized label on one line instead of wrapping it inside the chip.
 */
@Composable
internal fun ArchitectModeChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label, maxLines = 1) }, modifier = modifier)
}

/**
 * The label takes all the width the Switch leaves through weight(1f), so the switch stays at the
 * row's end whatever the label length.
 */
@Composable
internal fun ArchitectToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 13.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * A raw text field that passes every keystroke up unchanged and parses nothing, so the caller owns
 * validation of the string. The Decimal keyboard only changes which keys are offered, and pasted
 * text can still hold any characters. The name says coordinate, but this file also uses it for
 * night count, time budget and walk limits.
 */
@Composable
internal fun CoordinateField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = modifier,
    )
}

@Composable
internal fun SourceBadge(text: String, tone: SourceBadgeTone) {
    // Each tone maps to a background and foreground pair. Because the when is used as an
    // expression, it must cover every SourceBadgeTone, so a new tone needs a pair here before the
    // file compiles.
    val (background, foreground) = when (tone) {
        SourceBadgeTone.SALAD -> ArchitectColors.SaladSoft to ArchitectColors.DeepAction
        SourceBadgeTone.AI -> ArchitectColors.AiSoft to ArchitectColors.AiPurple
        SourceBadgeTone.NEUTRAL -> ArchitectColors.Border to ArchitectColors.TextSecondary
        SourceBadgeTone.ON_DARK -> ArchitectColors.DeepAction to ArchitectColors.Surface
    }
    // The badge is just a Text carrying its own background. background is applied before padding,
    // so the rounded fill covers the padded area around the letters.
    Text(
        text,
        modifier = Modifier.background(background, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = foreground,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * Shows an icon only once a suggestion is being added or is already added. The label follows a
 * priority order in which adding wins over added. If both flags are true, the label reads as
 * adding while the icon already shows the check mark.
 */
@Composable
internal fun HomeSuggestionAddButtonContent(isAdded: Boolean, isAdding: Boolean) {
    // Fills the button's content area so that the centered row sits in the middle of the button
    // rather than at its start.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // "+ Plan" carries its own plus.
        if (isAdded || isAdding) Icon(if (isAdded) Icons.Default.Check else Icons.Default.Add, contentDescription = null, tint = ArchitectColors.DeepAction, modifier = Modifier.size(14.dp))
        Text(
            stringResource(
                when {
                    // The order of branches decides the label: isAdding is checked first, then
                    // isAdded, and only with both false does the short add label appear.
                    isAdding -> R.string.architect_adding_to_plan
                    isAdded -> R.string.architect_saved_for_planning
                    else -> R.string.architect_add_to_plan_short
                }
            ),
            color = ArchitectColors.DeepAction,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * These four icons, like the one in the suggestion button, are decorative. With contentDescription
 * null, accessibility services skip them, so their meaning must come from neighbouring text.
 */
@Composable
internal fun BuilderIcon() = Icon(Icons.Default.Edit, contentDescription = null, tint = ArchitectColors.DeepAction)

@Composable
internal fun CriteriaIcon() = Icon(Icons.Default.Tune, contentDescription = null, tint = ArchitectColors.DeepAction)

@Composable
internal fun DraftIcon() = Icon(Icons.Default.Map, contentDescription = null, tint = ArchitectColors.DeepAction)

@Composable
internal fun WalkIcon() = Icon(Icons.Default.DirectionsWalk, contentDescription = null, tint = ArchitectColors.DeepAction)

/** The primary candidate's title with how many candidates there are. */
@Composable
internal fun ActiveCandidateBanner(candidate: CandidatePlan, candidateCount: Int) {
    SoftPanel {
        Text(candidate.title, fontWeight = FontWeight.SemiBold, color = ArchitectColors.TextPrimary)
        // The count comes in as its own argument rather than from the candidate, so the caller
        // decides what is counted. The plural-free format string receives the number as its only
        // argument.
        Text(stringResource(R.string.architect_candidate_count, candidateCount), color = ArchitectColors.TextSecondary, fontSize = 12.sp)
        // whyThisPlan is optional. When it is null, the panel shows just the title and count rows.
        candidate.whyThisPlan?.let { Text(it, color = ArchitectColors.TextMuted, fontSize = 12.sp) }
    }
}

/** Weather is shown only when both values are known; there is no weather source, so nothing shows. */
@Composable
internal fun ActiveWeatherCard(summary: String?, temperatureCelsius: Double?) {
    // If either value is null, nothing is emitted at all, not even an empty line, so the caller's
    // layout spacing does not change.
    if (summary != null && temperatureCelsius != null) {
        // toInt truncates toward zero, so 21.9 shows as 21°C and -0.5 shows as 0°C.
        Text("$summary · ${temperatureCelsius.toInt()}°C", color = ArchitectColors.TextSecondary, fontSize = 13.sp)
    }
}

@Composable
private fun ArchitectMessages(state: TripArchitectUiState, onDismiss: () -> Unit) {
    // Message values become text through localized(context), so the composition's Context is read
    // once here for all of them.
    val context = LocalContext.current
    // OK dismisses the session's two messages; the others go with the container's next action on them.
    val dismissable = listOfNotNull(state.sessionError, state.sessionMessage)
    // Messages are displayed in this order: session error, session message, candidate error,
    // candidate message, destination search error, route preview error. listOfNotNull drops the
    // nulls.
    val messages = dismissable + listOfNotNull(state.candidateError, state.candidateMessage, state.destinationSearchError, state.routePreviewError)
    // When every message is null, the panel is not drawn, so no empty box takes space on the
    // screen.
    if (messages.isEmpty()) return
    SoftPanel {
        // Every message row carries the same test tag, so UI tests find them as a group, not one
        // by one.
        messages.forEach { Text(it.localized(context), fontSize = 13.sp, modifier = Modifier.testTag("architect-message")) }
        // OK appears only when a session error or session message is present. If only the other
        // four kinds are showing, there is no button in the panel.
        if (dismissable.isNotEmpty()) TextButton(onClick = onDismiss) { Text(stringResource(R.string.architect_ok)) }
    }
}

/**
 * Entry screen: destination search, start and destination on the map, ideas near the zone, the
 * planning actions and the saved drafts.
 */
@Composable
internal fun TripArchitectEntryAndSetup(
    state: TripArchitectUiState,
    onOpenWorkspace: () -> Unit,
    onOpenCriteria: (TripArchitectCriteriaSection) -> Unit,
    onContentCategoryToggle: (TripArchitectContentCategory) -> Unit,
    onDirectionAreaChange: (String) -> Unit,
    onDestinationPlaceSearch: () -> Unit,
    onDestinationPlaceSelected: (String) -> Unit,
    onOpenMapPicker: (TripArchitectMapPickTarget) -> Unit,
    onStartPlanning: () -> Unit,
    onSaveActiveDraftAndStartNew: () -> Unit,
    onSavedDraftOpen: (String) -> Unit,
    onSavedDraftNavigate: (String) -> Unit,
    onDeleteDraft: () -> Unit,
    onHomeSuggestionAdd: (String) -> Unit,
    onModeSelected: (PlannerMode) -> Unit,
    onUseCurrentStartChange: (Boolean) -> Unit,
    onStartLatChange: (String) -> Unit,
    onStartLonChange: (String) -> Unit,
    onDestinationLatChange: (String) -> Unit,
    onDestinationLonChange: (String) -> Unit,
    onUseCurrentWalkBaseChange: (Boolean) -> Unit,
    onWalkBaseLatChange: (String) -> Unit,
    onWalkBaseLonChange: (String) -> Unit,
    onOvernightPolicySelected: (OvernightPolicy) -> Unit,
    onNightCountChange: (String) -> Unit,
    onEveningWalkChange: (Boolean) -> Unit,
    onMorningWalkChange: (Boolean) -> Unit,
    onConfirmDraft: () -> Unit,
    onRefreshHomeSuggestions: () -> Unit,
    onDismissMessage: () -> Unit,
) {
    // Context serves the localized planning summary and the overnight option labels, which are
    // built with getString inside a map.
    val context = LocalContext.current
    // The scroll modifier comes before the insets and paddings, so they belong to the scrolled
    // content and move with it instead of framing a fixed viewport.
    Column(
        // The bottom room keeps the last rows above the shell's dock, as the Home tab does.
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = PagerDockClearance),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.architect_title), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = ArchitectColors.TextPrimary)
        Text(state.localizedPlanningMaterialSummary(context), color = ArchitectColors.TextSecondary, fontSize = 13.sp)
        // The mode chips come first because the rest of the screen branches on state.selectedMode.
        // The body text below comes from the mode's own resource.
        ModePicker(state.selectedMode, onModeSelected)
        Text(stringResource(state.selectedMode.bodyResId()), color = ArchitectColors.TextSecondary, fontSize = 13.sp)
        // Walk-only mode reuses the start map point as its base. Both branches show
        // state.mapStartPoint and send map picks to START. They differ only in the label, the
        // current-location flag, and which lat/lon inputs and callbacks they bind.
        if (state.selectedMode == PlannerMode.WALK_ONLY) {
            LocationAnchorEditor(
                stringResource(R.string.architect_pick_base), state.mapStartPoint, state.useCurrentLocationAsWalkBase, state.walkBaseLatInput,
                state.walkBaseLonInput, onUseCurrentWalkBaseChange, onWalkBaseLatChange, onWalkBaseLonChange,
            ) { onOpenMapPicker(TripArchitectMapPickTarget.START) }
        } else {
            LocationAnchorEditor(
                stringResource(R.string.architect_start), state.mapStartPoint, state.useCurrentLocationAsStart, state.startLatInput,
                state.startLonInput, onUseCurrentStartChange, onStartLatChange, onStartLonChange,
            ) { onOpenMapPicker(TripArchitectMapPickTarget.START) }
        }
        // Overnight settings are shown only in OVERNIGHT_FIRST mode. Hiding them sends no
        // callback, so values entered earlier are not reset by this screen.
        if (state.selectedMode == PlannerMode.OVERNIGHT_FIRST) {
            // The three labels must follow OvernightPolicy's declaration order. The selected chip
            // is the policy's ordinal, and a tap maps back with OvernightPolicy.entries[index], so
            // tapping the third chip sends entries[2].
            IndexedOptions(
                listOf(R.string.architect_overnight_none, R.string.architect_overnight_optional, R.string.architect_overnight_required).map { context.getString(it) },
                state.overnightPolicy.ordinal,
            ) { onOvernightPolicySelected(OvernightPolicy.entries[it]) }
            // The night count is free text. Its label is the overnight summary string with an
            // ellipsis passed in place of the number.
            CoordinateField(stringResource(R.string.architect_overnight_summary, "…"), state.overnightNightCountInput, onNightCountChange)
            ArchitectToggleRow(stringResource(R.string.architect_evening_walk), state.eveningWalkPreferred, onEveningWalkChange)
            ArchitectToggleRow(stringResource(R.string.architect_morning_walk), state.morningWalkPreferred, onMorningWalkChange)
        }
        PlannerSection(title = stringResource(R.string.architect_where_to_travel)) {
            OutlinedTextField(
                value = state.directionAreaInput,
                onValueChange = onDirectionAreaChange,
                label = { Text(stringResource(R.string.architect_destination_label)) },
                placeholder = { Text(stringResource(R.string.architect_destination_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("architect-destination-query"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Find is disabled while a search runs, so this button cannot start an overlapping
                // search. Meanwhile its label switches to the searching text.
                Button(onClick = onDestinationPlaceSearch, enabled = !state.isSearchingDestinationPlace) {
                    Text(stringResource(if (state.isSearchingDestinationPlace) R.string.architect_searching else R.string.architect_find))
                }
            }
            // Each result row is tappable and sends its id. The row whose id equals the selected
            // place's id is bold. With no selected place, the right side is null and no row is
            // bold. clickable comes before padding, so the 6 dp above and below each row are part
            // of the touch target.
            state.destinationSearchResults.forEach { place ->
                Text(
                    "${place.displayName} · ${stringResource(destinationPlaceTypeLabelResId(place.placeType))}",
                    modifier = Modifier.fillMaxWidth().clickable { onDestinationPlaceSelected(place.id) }.padding(vertical = 6.dp),
                    fontWeight = if (place.id == state.selectedDestinationPlace?.id) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 13.sp,
                )
            }
            // The destination gets its own selector. Map picks started from here target
            // DESTINATION, while both start editors above target START.
            DestinationPointSelector(
                state.mapDestinationPoint, state.destinationLatInput, state.destinationLonInput, onDestinationLatChange, onDestinationLonChange,
            ) { onOpenMapPicker(TripArchitectMapPickTarget.DESTINATION) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first four categories from homeFilterCategories get chips. A selected
            // category beyond the fourth cannot be seen or toggled here. Each tap sends the
            // category, and the container flips it in or out of the selection.
            homeFilterCategories().take(4).forEach { category ->
                ArchitectModeChip(
                    label = stringResource(category.labelResId()),
                    selected = category in state.selectedContentCategories,
                    onClick = { onContentCategoryToggle(category) },
                )
            }
        }
        // Refresh is disabled while suggestions load, and its label changes to the refreshing text
        // until isLoadingHomeSuggestions clears.
        TextButton(onClick = onRefreshHomeSuggestions, enabled = !state.isLoadingHomeSuggestions) {
            Text(stringResource(if (state.isLoadingHomeSuggestions) R.string.common_refreshing else R.string.common_refresh))
        }
        // At most six suggestions are listed, in the order visibleHomeSuggestions gives them.
        state.visibleHomeSuggestions.take(6).forEach { suggestion ->
            HomeSuggestionCard(suggestion, state, onHomeSuggestionAdd)
        }
        // Messages sit just above the action buttons, so errors from planning or search appear
        // next to the actions that caused them.
        ArchitectMessages(state, onDismiss = onDismissMessage)
        // Create plan is blocked while a draft is saving or candidates are generating, so this
        // button cannot start either a second time. The save-draft button below checks only the
        // saving flag.
        Button(onClick = onStartPlanning, modifier = Modifier.fillMaxWidth(), enabled = !state.isSavingDraft && !state.isGeneratingCandidates) {
            Text(stringResource(R.string.architect_create_plan))
        }
        OutlinedButton(onClick = onConfirmDraft, modifier = Modifier.fillMaxWidth(), enabled = !state.isSavingDraft) {
            Text(stringResource(R.string.architect_save_request_draft))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These two buttons let the user reach the workspace or the criteria without creating
            // a plan. Criteria always open at the DISCOVERY section from here.
            OutlinedButton(onClick = onOpenWorkspace) { Text(stringResource(R.string.architect_map)) }
            OutlinedButton(onClick = { onOpenCriteria(TripArchitectCriteriaSection.DISCOVERY) }) { Text(stringResource(R.string.architect_criteria_title)) }
        }
        // New plan and delete need an active session. Without an activeSessionId, the row is not
        // drawn.
        if (state.activeSessionId != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onSaveActiveDraftAndStartNew) { Text(stringResource(R.string.architect_new_plan)) }
                TextButton(onClick = onDeleteDraft) { Text(stringResource(R.string.architect_delete_draft)) }
            }
        }
        // The saved-plans section is hidden when there are no drafts. Each row passes the draft's
        // sessionId to either open it or navigate with it.
        if (state.savedDrafts.isNotEmpty()) {
            PlannerSection(title = stringResource(R.string.architect_saved_plans)) {
                state.savedDrafts.forEach { draft ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(draft.title, modifier = Modifier.weight(1f), fontSize = 13.sp)
                        TextButton(onClick = { onSavedDraftOpen(draft.sessionId) }) { Text(stringResource(R.string.architect_open)) }
                        TextButton(onClick = { onSavedDraftNavigate(draft.sessionId) }) { Text(stringResource(R.string.architect_navigate)) }
                    }
                }
            }
        }
    }
}

/**
 * A bordered card around one suggestion. Its rows come from HomeSuggestionCardContent, which
 * receives the current Context as an argument.
 */
@Composable
private fun HomeSuggestionCard(suggestion: TripArchitectSuggestion, state: TripArchitectUiState, onHomeSuggestionAdd: (String) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = ArchitectColors.Surface,
        border = BorderStroke(1.dp, ArchitectColors.Border),
    ) {
        HomeSuggestionCardContent(suggestion, state, onHomeSuggestionAdd, LocalContext.current)
    }
}

/**
 * The open workspace: map on top, the sheet of the selected tab below. Explore shows the route
 * variants and places, Plan the sources and candidates, Route the route and its trip guide.
 */
@Composable
internal fun ActiveBuilderWorkspace(
    state: TripArchitectUiState,
    onClose: () -> Unit,
    onWorkspaceTabSelected: (TripArchitectWorkspaceTab) -> Unit,
    onExploreModeSelected: (TripArchitectExploreMode) -> Unit,
    onBottomSheetStateSelected: (TripArchitectBottomSheetState) -> Unit,
    onToggleBottomSheetSize: () -> Unit,
    onOpenCriteria: (TripArchitectCriteriaSection) -> Unit,
    onContentCategoryToggle: (TripArchitectContentCategory) -> Unit,
    onOpenLayers: () -> Unit,
    onGenerateCandidates: () -> Unit,
    onCandidateSelected: (String) -> Unit,
    onCandidateLegRerouteRequested: (String) -> Unit,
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
    onDeleteDraft: () -> Unit,
    onVisibleMapBoundsChange: (ServerDiscoveryBoundingBoxDto?) -> Unit,
    onMapSuggestionSelected: (String) -> Unit,
    onSearchCurrentZone: () -> Unit,
    onHomeSuggestionAdd: (String) -> Unit,
    onDismissMessage: () -> Unit,
    onMapPickTargetSelected: (TripArchitectMapPickTarget) -> Unit,
    onPickMapPoint: (Double, Double) -> Unit,
) {
    // Context is needed for the planner context title at the bottom of the sheet.
    val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        // The top bar holds cancel, one chip per workspace tab, and the layers button, all in a
        // single row.
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text(stringResource(R.string.architect_cancel)) }
            // Chips follow TripArchitectWorkspaceTab.entries order. The when has no else branch,
            // so a new tab needs its string here before the file compiles.
            TripArchitectWorkspaceTab.entries.forEach { tab ->
                ArchitectModeChip(
                    label = stringResource(
                        when (tab) {
                            TripArchitectWorkspaceTab.EXPLORE -> R.string.architect_workspace_tab_explore
                            TripArchitectWorkspaceTab.PLAN -> R.string.architect_workspace_tab_plan
                            TripArchitectWorkspaceTab.ROUTE -> R.string.architect_workspace_tab_route
                        }
                    ),
                    selected = state.workspaceTab == tab,
                    onClick = { onWorkspaceTabSelected(tab) },
                )
            }
            TextButton(onClick = onOpenLayers) { Text(stringResource(R.string.architect_map_layers)) }
        }
        // The map and the sheet share the height by weight. FULL gives the map 0.3 against the
        // sheet's 1, about 23% of the height. PEEK gives the sheet 0.3 against the map's 1. Any
        // other state splits the height evenly. The map reports a null suggestion id on deselect,
        // and the lambda drops it, so a deselection never reaches onMapSuggestionSelected.
        Box(Modifier.fillMaxWidth().weight(if (state.bottomSheetState == TripArchitectBottomSheetState.FULL) 0.3f else 1f)) {
            TripArchitectMapView(
                startPoint = state.mapStartPoint,
                destinationPoint = state.mapDestinationPoint,
                basketPoints = state.workspaceStopPoints(),
                basketItems = state.basketItems,
                onMapPointPicked = onPickMapPoint,
                suggestionItems = state.workspaceSuggestionItems(),
                routePoints = state.workspaceRoutePoints(),
                routeVariants = state.routePreviewVariants,
                selectedRouteVariantId = state.activeRoutePreviewVariant?.variantId,
                visibleLayers = state.visibleLayers,
                onVisibleBoundsChanged = onVisibleMapBoundsChange,
                onSuggestionSelected = { id -> id?.let(onMapSuggestionSelected) },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The sheet scrolls on its own, so long tab content never pushes the map off the screen.
        Column(
            Modifier.fillMaxWidth().weight(if (state.bottomSheetState == TripArchitectBottomSheetState.PEEK) 0.3f else 1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This row and the pick-target chips after it are shown for every tab. The pick chips
            // map index 0 to START and 1 to DESTINATION through
            // TripArchitectMapPickTarget.entries. In walk-only mode, the first chip is labelled as
            // the base.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The Map button asks for whatever state nextCollapsed() returns for the current
                // sheet state. The More button leaves the size choice entirely to
                // onToggleBottomSheetSize.
                TextButton(onClick = { onBottomSheetStateSelected(state.bottomSheetState.nextCollapsed()) }) { Text(stringResource(R.string.architect_map)) }
                TextButton(onClick = onToggleBottomSheetSize) { Text(stringResource(R.string.architect_more)) }
                // The criteria chip is shown as selected whenever hasActiveCriteria() is true. It
                // opens the dialog at the section criteriaSectionForCurrentContext() picks, not
                // always at DISCOVERY.
                ArchitectModeChip(stringResource(R.string.architect_criteria_title), state.hasActiveCriteria(), onClick = { onOpenCriteria(state.criteriaSectionForCurrentContext()) })
            }
            // A tap on the map sets the chosen point.
            IndexedOptions(
                listOf(if (state.selectedMode == PlannerMode.WALK_ONLY) R.string.architect_pick_base else R.string.architect_pick_start, R.string.architect_pick_destination).map { stringResource(it) },
                state.mapPickTarget.ordinal,
            ) { onMapPickTargetSelected(TripArchitectMapPickTarget.entries[it]) }
            // Each tab shows the same message panel, placed above the tab's own content.
            ArchitectMessages(state, onDismissMessage)
            // The when covers every tab without an else branch. The Route tab stacks the route
            // content and then the execution controls beneath it.
            when (state.workspaceTab) {
                TripArchitectWorkspaceTab.EXPLORE -> ExploreSheet(
                    state, onOpenCriteria, onContentCategoryToggle, onExploreModeSelected, onRoutePreviewVariantSelected, onRoutePreviewReroll,
                    onRouteCorridorWidthSelected, onRoutePreviewVariantAddToPlan, onRouteCorridorPoiAddToPlan, onSearchCurrentZone, onHomeSuggestionAdd,
                )
                TripArchitectWorkspaceTab.PLAN -> PlanSheet(
                    state, onGenerateCandidates, onCandidateSelected, onGenerateWalkChain, onMoveStopZoneToStage,
                    onBasketItemRemove, onBasketItemUsageModeChange, onDeleteDraft,
                )
                TripArchitectWorkspaceTab.ROUTE -> {
                    RouteSheetContent(state)
                    ExecutionControls(
                        state, onStartExecution, onStopExecution, onCompleteExecutionStage, onContinueExecutionFromCurrentLocation,
                        onApplyScheduleRepair, onCandidateLegRerouteRequested,
                    )
                }
            }
            // Details of a suggestion picked on the map appear under any tab's sheet. When
            // selectedMapSuggestion() returns null, this block draws nothing.
            state.selectedMapSuggestion()?.let { suggestion ->
                Text(suggestion.title, fontWeight = FontWeight.SemiBold)
                Text(suggestion.subtitle, fontSize = 12.sp, color = ArchitectColors.TextMuted)
            }
            // The localized planner context title is always the last line of the sheet.
            Text(state.localizedPlannerContextTitle(context), fontSize = 12.sp, color = ArchitectColors.TextMuted)
        }
    }
}

@Composable
private fun ExploreSheet(
    state: TripArchitectUiState,
    onOpenCriteria: (TripArchitectCriteriaSection) -> Unit,
    onContentCategoryToggle: (TripArchitectContentCategory) -> Unit,
    onExploreModeSelected: (TripArchitectExploreMode) -> Unit,
    onRoutePreviewVariantSelected: (String) -> Unit,
    onRoutePreviewReroll: () -> Unit,
    onRouteCorridorWidthSelected: (Int) -> Unit,
    onRoutePreviewVariantAddToPlan: (String) -> Unit,
    onRouteCorridorPoiAddToPlan: (String) -> Unit,
    onSearchCurrentZone: () -> Unit,
    onHomeSuggestionAdd: (String) -> Unit,
) {
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The first chip from topRailChipsForState is skipped and at most the next three are
        // shown. A chip may carry a criteria section, a content category and an explore mode. A
        // tap fires every callback whose value is non-null, in that order, so one chip can both
        // open criteria and toggle a category.
        context.topRailChipsForState(state).drop(1).take(3).forEach { chip ->
            ArchitectModeChip(chip.text, chip.selected, onClick = {
                chip.criteriaSection?.let(onOpenCriteria)
                chip.contentCategory?.let(onContentCategoryToggle)
                chip.exploreMode?.let(onExploreModeSelected)
            })
        }
    }
    PlannerSection(title = stringResource(R.string.architect_route_variants_from_server)) {
        // The calculating text appears above the list while variants load. Variants already in
        // state stay listed during the load.
        if (state.isLoadingRoutePreview) Text(stringResource(R.string.architect_route_calculating), fontSize = 12.sp)
        // Each variant row carries a test tag so UI tests can count and tap the listed variants.
        state.routePreviewVariants.forEach { variant ->
            Row(Modifier.fillMaxWidth().testTag("architect-variant"), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the label selects a variant, and bold marks the one whose id matches the
                // active variant. Its color comes from routeVariantDisplayColor of the variant id.
                Text(
                    "${variant.label} · ${formatDistance(variant.distanceMeters)}",
                    modifier = Modifier.weight(1f).clickable { onRoutePreviewVariantSelected(variant.variantId) },
                    fontWeight = if (variant.variantId == state.activeRoutePreviewVariant?.variantId) FontWeight.Bold else FontWeight.Normal,
                    color = routeVariantDisplayColor(variant.variantId),
                    fontSize = 13.sp,
                )
                // Choosing a variant adds it to the plan through its own callback. This is
                // separate from selecting it with the label tap.
                TextButton(onClick = { onRoutePreviewVariantAddToPlan(variant.variantId) }) { Text(stringResource(R.string.architect_choose_this)) }
            }
        }
        OutlinedButton(onClick = onRoutePreviewReroll) { Text(stringResource(R.string.architect_shuffle_variants)) }
    }
    PlannerSection(title = stringResource(R.string.architect_route_corridor_poi)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Corridor widths are fixed at 500, 1000 and 3000 m. If state holds any other width,
            // no chip is selected. A tap sends the width in metres.
            listOf(500, 1000, 3000).forEach { width ->
                ArchitectModeChip("$width m", state.routeCorridorWidthMeters == width, onClick = { onRouteCorridorWidthSelected(width) })
            }
        }
        if (state.isLoadingRouteCorridorPois) Text(stringResource(R.string.architect_searching_poi), fontSize = 12.sp)
        state.routeCorridorPoiSuggestions.forEach { poi ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(poi.title, modifier = Modifier.weight(1f), fontSize = 13.sp)
                // Each point of interest along the corridor is added by its suggestionId.
                // AddToPlanLabel builds the button text from state and the item.
                TextButton(onClick = { onRouteCorridorPoiAddToPlan(poi.suggestionId) }) { AddToPlanLabel(state, poi) }
            }
        }
    }
    // This button asks the container to search the map's current zone. Its results appear in the
    // six cards below.
    OutlinedButton(onClick = onSearchCurrentZone) { Text(stringResource(R.string.architect_search_this_zone)) }
    state.visibleHomeSuggestions.take(6).forEach { HomeSuggestionCard(it, state, onHomeSuggestionAdd) }
}

@Composable
private fun PlanSheet(
    state: TripArchitectUiState,
    onGenerateCandidates: () -> Unit,
    onCandidateSelected: (String) -> Unit,
    onGenerateWalkChain: (String) -> Unit,
    onMoveStopZoneToStage: (String, Int) -> Unit,
    onBasketItemRemove: (String) -> Unit,
    onBasketItemUsageModeChange: (String, BasketItemUsageMode) -> Unit,
    onDeleteDraft: () -> Unit,
) {
    val context = LocalContext.current
    // The URI handler opens a zone's reference link with the platform when its button is tapped.
    val uriHandler = LocalUriHandler.current
    PlannerSection(title = stringResource(R.string.architect_sources_in_plan)) {
        // An empty basket shows a notice, and the loop below then draws nothing.
        if (state.basketItems.isEmpty()) Text(stringResource(R.string.architect_basket_empty), fontSize = 13.sp)
        state.basketItems.forEach { item ->
            Column(Modifier.fillMaxWidth().testTag("architect-basket-item")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.localizedDisplayTitle(context), modifier = Modifier.weight(1f), fontSize = 13.sp)
                    // Delete is disabled for an item while its id is in removingBasketItemIds, so
                    // the same item cannot be removed twice while a removal is pending.
                    TextButton(onClick = { onBasketItemRemove(item.itemId) }, enabled = item.itemId !in state.removingBasketItemIds) {
                        Text(stringResource(R.string.common_delete))
                    }
                }
                Text("${item.localizedSourceLabel(context)} · ${item.localizedUsageModeLabel(context)}", color = ArchitectColors.TextMuted, fontSize = 11.sp)
                // Usage mode chips appear only for items that support them. There is one chip per
                // BasketItemUsageMode entry, and the item's current mode is selected.
                if (item.supportsUsageModeSelection()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        BasketItemUsageMode.entries.forEach { mode ->
                            ArchitectModeChip(stringResource(mode.labelResId()), item.usageMode == mode, onClick = { onBasketItemUsageModeChange(item.itemId, mode) })
                        }
                    }
                }
            }
        }
    }
    // Two separate flags drive this button: isReadyToGenerateCandidates decides whether it is
    // enabled, and isGeneratingCandidates picks the label.
    Button(onClick = onGenerateCandidates, enabled = state.isReadyToGenerateCandidates, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(if (state.isGeneratingCandidates) R.string.architect_generating else R.string.architect_generate_variants))
    }
    state.currentCandidatePlans().forEach { candidate ->
        Column(Modifier.fillMaxWidth().testTag("architect-candidate")) {
            // Tapping a title selects that candidate by id. Bold marks the candidate whose id
            // equals activeCandidateId.
            Text(
                candidate.title,
                modifier = Modifier.clickable { onCandidateSelected(candidate.candidateId) },
                fontWeight = if (candidate.candidateId == state.activeCandidateId) FontWeight.Bold else FontWeight.Normal,
            )
            candidate.visitStopZones().forEach { zone ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(zone.title, modifier = Modifier.weight(1f), fontSize = 12.sp)
                    // Walk generation is disabled per zone while its id is in
                    // generatingWalkZoneIds. Other zones stay available.
                    TextButton(onClick = { onGenerateWalkChain(zone.zoneId) }, enabled = zone.zoneId !in state.generatingWalkZoneIds) {
                        Text(stringResource(R.string.architect_generate_walk))
                    }
                    // Move to day appears only when the candidate has more than one stage, and it
                    // always targets the last stage's dayIndex. With stages on days 0, 1 and 2,
                    // every zone's button sends 2.
                    if (candidate.stages.size > 1) {
                        TextButton(onClick = { onMoveStopZoneToStage(zone.zoneId, candidate.stages.last().dayIndex) }) {
                            Text(stringResource(R.string.architect_move_to_day))
                        }
                    }
                }
                Text(zone.localizedDisplayDetails(context), color = ArchitectColors.TextMuted, fontSize = 11.sp)
                // The more-information link appears only when preferredReferenceUrl() returns a
                // value. That string goes straight to openUri.
                zone.preferredReferenceUrl()?.let { url ->
                    TextButton(onClick = { uriHandler.openUri(url) }) { Text(stringResource(R.string.architect_more_information)) }
                }
            }
            // Route-shaping zones appear as one line of titles joined by the default comma
            // separator. If there are none, the line is left out.
            candidate.routeShapingZones().takeIf { it.isNotEmpty() }?.let { zones ->
                Text("${stringResource(R.string.architect_route_shaping_sections)}: ${zones.joinToString { it.title }}", fontSize = 12.sp)
            }
        }
    }
    // The Plan tab offers the same delete-draft action as the entry screen.
    TextButton(onClick = onDeleteDraft) { Text(stringResource(R.string.architect_delete_draft)) }
}

@Composable
private fun ExecutionControls(
    state: TripArchitectUiState,
    onStartExecution: () -> Unit,
    onStopExecution: () -> Unit,
    onCompleteExecutionStage: (Int) -> Unit,
    onContinueExecutionFromCurrentLocation: () -> Unit,
    onApplyScheduleRepair: (String, Int) -> Unit,
    onCandidateLegRerouteRequested: (String) -> Unit,
) {
    val execution = state.executionSession
    // Both the start button and the leg rows use the primary candidate, so without one there is
    // nothing to start and no legs are listed.
    val candidate = state.primaryCandidate()
    if (execution == null) {
        // Start needs a primary candidate and no execution update in progress. While updating, the
        // label changes to the starting text.
        Button(onClick = onStartExecution, enabled = candidate != null && !state.isUpdatingExecution, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (state.isUpdatingExecution) R.string.architect_starting else R.string.architect_start_trip))
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Completing a day always sends the execution's current activeStageIndex, never a
            // stage the user picks.
            OutlinedButton(onClick = { onCompleteExecutionStage(execution.activeStageIndex) }) { Text(stringResource(R.string.architect_complete_day)) }
            OutlinedButton(onClick = onContinueExecutionFromCurrentLocation) { Text(stringResource(R.string.architect_replan_from_current)) }
            OutlinedButton(onClick = onStopExecution) { Text(stringResource(R.string.architect_stop_plan)) }
        }
        // Rebalance uses only the primary candidate's first stop zone and the stage after the
        // active one. With activeStageIndex 0, it calls onApplyScheduleRepair with that zone's id
        // and 1. With no candidate or no zones, the button is hidden.
        candidate?.stopZones?.firstOrNull()?.let { zone ->
            TextButton(onClick = { onApplyScheduleRepair(zone.zoneId, execution.activeStageIndex + 1) }) { Text(stringResource(R.string.architect_rebalance_plan)) }
        }
    }
    // Leg rows are listed whether or not execution has started. Each row shows the same label, and
    // reroute is disabled per leg while its id is in reroutingLegIds.
    candidate?.legs?.forEach { leg ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.architect_route_leg), modifier = Modifier.weight(1f), fontSize = 12.sp)
            TextButton(onClick = { onCandidateLegRerouteRequested(leg.legId) }, enabled = leg.legId !in state.reroutingLegIds) {
                Text(stringResource(R.string.architect_recalculate))
            }
        }
    }
}

/** Planning criteria, one section at a time, chosen by the section chips on top. */
@Composable
internal fun CriteriaSheetDialog(
    state: TripArchitectUiState,
    onClose: () -> Unit,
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
    onTimeBudgetChange: (String) -> Unit,
    onMaxWalkChange: (String) -> Unit,
    onWalkRadiusChange: (String) -> Unit,
    onMaxWalkTotalChange: (String) -> Unit,
    onRoutePreferenceSelected: (RoutePreference) -> Unit,
    onRouteVariantCountSelected: (Int) -> Unit,
    onScenicPriorityChange: (Double) -> Unit,
    onDustToleranceChange: (Double) -> Unit,
) {
    // Context builds option labels with getString inside the lists passed to IndexedOptions.
    val context = LocalContext.current
    // Tapping outside the dialog or pressing back calls onClose, the same as Apply.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(16.dp), color = ArchitectColors.Surface) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.architect_criteria_title), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // The section chips switch what the dialog shows. The selection itself lives in
                // state.activeCriteriaSection.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(
                        TripArchitectCriteriaSection.DISCOVERY to R.string.architect_criteria_anchor_where,
                        TripArchitectCriteriaSection.TIME_AND_STOPS to R.string.architect_criteria_anchor_time,
                        TripArchitectCriteriaSection.ROAD_PREFERENCES to R.string.architect_criteria_anchor_roads,
                        TripArchitectCriteriaSection.WALK_PREFERENCES to R.string.architect_criteria_anchor_walk,
                    ).forEach { (section, labelResId) ->
                        ArchitectModeChip(stringResource(labelResId), state.activeCriteriaSection == section, onClick = { onCriteriaSectionSelected(section) })
                    }
                }
                // WALK_PREFERENCES and any section not named in the earlier branches fall into the
                // final else branch.
                when (state.activeCriteriaSection) {
                    TripArchitectCriteriaSection.DISCOVERY -> {
                        // The radius options are 5, 10, 25 and 50 km. The selected chip is the
                        // index of the current radius, so any other radius gives -1 and no chip is
                        // selected. A tap sends the radius itself, so the third chip sends 25.
                        IndexedOptions(listOf(5, 10, 25, 50).map { context.getString(R.string.architect_distance_km, it) }, listOf(5, 10, 25, 50).indexOf(state.discoveryRadiusKm)) {
                            onDiscoveryRadiusSelected(listOf(5, 10, 25, 50)[it])
                        }
                        // Scope chips send their index directly. Their three labels must match
                        // what the container expects for indexes 0 to 2.
                        IndexedOptions(
                            listOf(R.string.architect_scope_near_me, R.string.architect_scope_near_direction, R.string.architect_scope_region).map { context.getString(it) },
                            state.discoveryScopeIndex,
                            onDiscoveryScopeSelected,
                        )
                    }
                    TripArchitectCriteriaSection.TIME_AND_STOPS -> {
                        // The duration limit is typed as free text in minutes, and this field does
                        // no parsing.
                        CoordinateField(stringResource(R.string.architect_trip_duration_limit), state.timeBudgetMinutesInput, onTimeBudgetChange)
                        // These labels only show the minutes. The callback gets the index, so
                        // tapping "+120 min" sends 2, not 120.
                        IndexedOptions(listOf("0", "30", "120", "480").map { "+$it min" }, state.maxExtraTravelMinutesIndex, onMaxExtraTravelMinutesSelected)
                        // Variant counts run from 1 to 5. A stored count of 3 selects index 2, and
                        // tapping the "5" chip sends 5 back after adding one.
                        IndexedOptions((1..5).map { it.toString() }, state.routeVariantCount - 1) { onRouteVariantCountSelected(it + 1) }
                    }
                    TripArchitectCriteriaSection.ROAD_PREFERENCES -> {
                        // Labels are built from RoutePreference.entries, so the ordinal used for
                        // the selection and the entries lookup on a tap always line up with the
                        // labels.
                        IndexedOptions(RoutePreference.entries.map { context.getString(it.labelResId()) }, state.routePreference.ordinal) {
                            onRoutePreferenceSelected(RoutePreference.entries[it])
                        }
                        // This option row and the three after it send their chip index as is. The
                        // container must read each index against the order of its label list.
                        IndexedOptions(listOf(R.string.architect_low, R.string.architect_medium, R.string.architect_high).map { context.getString(it) }, state.gravelPreferenceIndex, onGravelPreferenceSelected)
                        IndexedOptions(listOf(R.string.architect_vehicle_basic, R.string.architect_vehicle_suv, R.string.architect_offroad, R.string.architect_risk_high).map { context.getString(it) }, state.offroadPreferenceIndex, onOffroadPreferenceSelected)
                        IndexedOptions(listOf(R.string.architect_avoid, R.string.architect_when_worth_it, R.string.architect_some, R.string.architect_mostly).map { context.getString(it) }, state.adventureRoadPreferenceIndex, onAdventureRoadPreferenceSelected)
                        IndexedOptions(listOf(R.string.architect_short, R.string.architect_medium, R.string.architect_wide).map { context.getString(it) }, state.adventureDetourToleranceIndex, onAdventureDetourToleranceSelected)
                        ArchitectToggleRow(stringResource(R.string.architect_max_legal_osm_offroad), state.maximumLegalOsmOffroad, onMaximumLegalOsmOffroadChange)
                        ArchitectToggleRow(stringResource(R.string.architect_short_adventure_inserts), state.includeShortAdventureInserts, onShortAdventureInsertsChange)
                        Text(stringResource(R.string.architect_scenic_priority), fontSize = 13.sp)
                        // Both sliders use the Slider's default range of 0 to 1. Every drag step
                        // sends the new value as a Double, so these preferences are read and
                        // written as fractions in that range.
                        Slider(value = state.scenicPriority.toFloat(), onValueChange = { onScenicPriorityChange(it.toDouble()) })
                        Text(stringResource(R.string.architect_gravel), fontSize = 13.sp)
                        Slider(value = state.dustTolerance.toFloat(), onValueChange = { onDustToleranceChange(it.toDouble()) })
                    }
                    else -> {
                        // Walk presets are 15, 20 and 45 minutes, and a tap sends the preset's
                        // index, not its minutes.
                        IndexedOptions(listOf("15", "20", "45").map { "$it min" }, state.walkPresetIndex, onWalkPresetSelected)
                        // These labels fill their format strings with an ellipsis where a number
                        // would go, so the label shows the unit without a value.
                        CoordinateField(stringResource(R.string.architect_summary_walk_limit, stringResource(R.string.architect_duration_minutes, "…")), state.maxWalkMinutesInput, onMaxWalkChange)
                        CoordinateField(stringResource(R.string.architect_summary_walk_radius, stringResource(R.string.architect_distance_meters, "…")), state.walkRadiusMetersInput, onWalkRadiusChange)
                        CoordinateField(stringResource(R.string.architect_summary_walk_limit, stringResource(R.string.architect_minutes_for_day, "…")), state.maxWalkMinutesTotalInput, onMaxWalkTotalChange)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The walk section repeats the first four content categories, toggled
                            // through the same callback as on the entry screen.
                            homeFilterCategories().take(4).forEach { category ->
                                ArchitectModeChip(stringResource(category.labelResId()), category in state.selectedContentCategories, onClick = { onContentCategoryToggle(category) })
                            }
                        }
                    }
                }
                // Apply only closes the dialog. Each change was already sent through its own
                // callback when it was made.
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.architect_apply)) }
            }
        }
    }
}

@Composable
private fun IndexedOptions(labels: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        labels.forEachIndexed { index, label -> ArchitectModeChip(label, index == selectedIndex, onClick = { onSelected(index) }) }
    }
}

/** One switch per map layer. */
@Composable
internal fun LayersSheetDialog(
    state: TripArchitectUiState,
    onClose: () -> Unit,
    onMapLayerToggle: (TripArchitectMapLayer) -> Unit,
) {
    // Tapping outside or pressing back closes the dialog through onClose, like the OK button.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(16.dp), color = ArchitectColors.Surface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.architect_map_layers), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // The Switch's new boolean is ignored. A flip sends only the layer, and the
                // container toggles it in visibleLayers.
                mapLayerRows().forEach { layer ->
                    ArchitectToggleRow(stringResource(layer.labelResId()), layer in state.visibleLayers) { onMapLayerToggle(layer) }
                }
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.architect_ok)) }
            }
        }
    }
}
