/*
 * Maps Trip Architect form state to and from planner data. A saved PlannerRequest is turned back
 * into form fields, and typed text is cleaned and parsed into points and counts. Input and planner
 * issues are reduced to a single message, and suggestion lists are filtered by the selected
 * categories. Most slider helpers come in pairs, an index-to-value function and its inverse, so an
 * index survives a round trip through the request. The one exception is the offroad mapping, which
 * has only the value-to-index direction here.
 */
package com.example.tripforfun

import kotlin.math.round

/**
 * The branch order sets the priority, and only the first match is returned: all input-format
 * issues come before planner issues. A time-budget issue from either set gives the same message.
 * The planner overnight issue yields RequiredOvernightCount rather than InvalidOvernightCount.
 * When both sets are empty or hold only unlisted issues, the result is CheckPlanningCriteria.
 */
fun TripArchitectUiState.draftValidationMessage(): TripArchitectMessage =
    when {
        TripArchitectInputIssue.INVALID_START_COORDINATES in inputIssues ->
            TripArchitectMessage.InvalidStartCoordinates
        TripArchitectInputIssue.INVALID_DESTINATION_COORDINATES in inputIssues ->
            TripArchitectMessage.InvalidDestinationCoordinates
        TripArchitectInputIssue.INVALID_WALK_BASE_COORDINATES in inputIssues ->
            TripArchitectMessage.InvalidWalkBaseCoordinates
        TripArchitectInputIssue.INVALID_TIME_BUDGET in inputIssues ->
            TripArchitectMessage.InvalidTimeBudget
        TripArchitectInputIssue.INVALID_WALK_LIMIT in inputIssues ->
            TripArchitectMessage.InvalidWalkLimit
        TripArchitectInputIssue.INVALID_WALK_RADIUS in inputIssues ->
            TripArchitectMessage.InvalidWalkRadius
        TripArchitectInputIssue.INVALID_TOTAL_WALK_LIMIT in inputIssues ->
            TripArchitectMessage.InvalidTotalWalkLimit
        TripArchitectInputIssue.INVALID_OVERNIGHT_COUNT in inputIssues ->
            TripArchitectMessage.InvalidOvernightCount
        PlannerRequestIssue.MISSING_DESTINATION_OR_DIRECTION in plannerIssues ->
            TripArchitectMessage.MissingDestinationOrDirection
        PlannerRequestIssue.MISSING_START_LOCATION in plannerIssues ->
            TripArchitectMessage.MissingStartLocation
        PlannerRequestIssue.MISSING_WALK_BASE in plannerIssues ->
            TripArchitectMessage.MissingWalkBase
        PlannerRequestIssue.INVALID_TIME_BUDGET in plannerIssues ->
            TripArchitectMessage.InvalidTimeBudget
        PlannerRequestIssue.INVALID_WALK_LIMIT in plannerIssues ->
            TripArchitectMessage.InvalidWalkLimit
        PlannerRequestIssue.INVALID_OVERNIGHT_COUNT in plannerIssues ->
            TripArchitectMessage.RequiredOvernightCount
        else -> TripArchitectMessage.CheckPlanningCriteria
    }

/**
 * copy keeps every receiver field that is not listed and always clears sessionError.
 * Current-location flags are set only when the anchor is CURRENT_LOCATION and the matching
 * explicit point is null. For example, WALK_ONLY with no walkBaseLocation sets
 * useCurrentLocationAsWalkBase and leaves both walk-base inputs empty.
 */
fun TripArchitectUiState.fromRequest(request: PlannerRequest): TripArchitectUiState {
    val explicitStart = request.fromLocation
    val explicitWalkBase = request.walkBaseLocation
    val startCurrentLocation = request.mode != PlannerMode.WALK_ONLY &&
        request.startAnchorType == StartAnchorType.CURRENT_LOCATION &&
        request.fromLocation == null
    val walkBaseCurrentLocation = request.mode == PlannerMode.WALK_ONLY &&
        request.startAnchorType == StartAnchorType.CURRENT_LOCATION &&
        request.walkBaseLocation == null
    // Without an explicit walk base the start location is shown instead.
    val hydratedWalkBase = explicitWalkBase ?: explicitStart
    return copy(
        selectedMode = request.mode,
        routeVariantCount = request.resultCount.coerceIn(1, 5),
        scenicPriority = request.scenicPriority,
        dustTolerance = request.dustTolerance,
        offroadPreferenceIndex = request.vehicleProfile.toOffroadPreferenceIndex(),
        adventureRoadPreferenceIndex = request.adventureRoadPreference.toIndex(),
        adventureDetourToleranceIndex = request.adventureDetourTolerance.toAdventureDetourToleranceIndex(),
        maximumLegalOsmOffroad = request.maximumLegalOsmOffroad,
        maxExtraTravelMinutesIndex = request.maxExtraTravelMinutes.toMaxExtraTravelMinutesIndex(),
        includeShortAdventureInserts = request.includeShortAdventureInserts,
        startLatInput = if (startCurrentLocation) "" else explicitStart?.lat?.toString().orEmpty(),
        startLonInput = if (startCurrentLocation) "" else explicitStart?.lon?.toString().orEmpty(),
        useCurrentLocationAsStart = startCurrentLocation,
        walkBaseLatInput = if (walkBaseCurrentLocation) "" else hydratedWalkBase?.lat?.toString().orEmpty(),
        walkBaseLonInput = if (walkBaseCurrentLocation) "" else hydratedWalkBase?.lon?.toString().orEmpty(),
        useCurrentLocationAsWalkBase = walkBaseCurrentLocation,
        destinationLatInput = request.toLocation?.lat?.toString().orEmpty(),
        destinationLonInput = request.toLocation?.lon?.toString().orEmpty(),
        directionAreaInput = request.directionArea.orEmpty(),
        timeBudgetMinutesInput = request.timeBudgetMinutes?.toString().orEmpty(),
        maxWalkMinutesInput = request.maxWalkMinutes.takeIf { it > 0 }?.toString().orEmpty(),
        walkRadiusMetersInput = request.walkRadiusMeters?.toString().orEmpty(),
        maxWalkMinutesTotalInput = request.maxWalkMinutesTotal?.toString().orEmpty(),
        routePreference = request.routePreference,
        overnightPolicy = request.overnightPolicy,
        overnightNightCountInput = request.overnightNightCount.takeIf { it > 0 }?.toString().orEmpty(),
        eveningWalkPreferred = request.eveningWalkPreferred,
        morningWalkPreferred = request.morningWalkPreferred,
        sessionError = null
    )
}

/**
 * Anything that is not a digit is dropped, including a minus sign, and the result is cut to five
 * characters. For example, "-1a2b345678" becomes "12345".
 */
fun String.numericIntInput(): String = filter { it.isDigit() }.take(5)

// A minus sign is only accepted as the very first character.
fun String.numericCoordinateInput(): String =
    filterIndexed { index, character -> character.isDigit() || character == '.' || character == '-' && index == 0 }
        .take(12)

/**
 * Returns null for blank text, non-numbers, values beyond the Int range, zero and negatives, so "
 * 12 " gives 12 and "0" gives null.
 */
fun String.toPositiveIntOrNull(): Int? = trim().toIntOrNull()?.takeIf { it > 0 }

/**
 * The index is clamped first, so -2 acts like 0 (0.08) and 9 acts like 3 (0.95).
 */
fun Int.toForestRoadPriority(): Double = when (coerceIn(0, 3)) {
    0 -> 0.08
    1 -> 0.68
    2 -> 0.82
    else -> 0.95
}

/**
 * Both 0 and any negative index give DISABLED. toIndex below is the exact inverse for 0 to 3.
 */
fun Int.toAdventureRoadPreference(): AdventureRoadPreference = when (coerceIn(0, 3)) {
    1 -> AdventureRoadPreference.IF_WORTH_IT
    2 -> AdventureRoadPreference.PREFER
    3 -> AdventureRoadPreference.MAJORITY
    else -> AdventureRoadPreference.DISABLED
}

fun AdventureRoadPreference.toIndex(): Int = when (this) {
    AdventureRoadPreference.DISABLED -> 0
    AdventureRoadPreference.IF_WORTH_IT -> 1
    AdventureRoadPreference.PREFER -> 2
    AdventureRoadPreference.MAJORITY -> 3
}

/**
 * Values outside 0..2 are clamped. The thresholds in toAdventureDetourToleranceIndex sit between
 * these presets, so 0.45 maps back to 1.
 */
fun Int.toAdventureDetourTolerance(): Double = when (coerceIn(0, 2)) {
    0 -> 0.15
    1 -> 0.45
    else -> 0.85
}

/**
 * Any double is bucketed: 0.29 gives 0 and 0.3 gives 1. NaN fails both comparisons and lands in 2.
 */
fun Double.toAdventureDetourToleranceIndex(): Int = when {
    this < 0.3 -> 0
    this < 0.7 -> 1
    else -> 2
}

/**
 * Values outside 0..3 are clamped, so index 3 and anything above it give 480.
 */
fun Int.toMaxExtraTravelMinutes(): Int = when (coerceIn(0, 3)) {
    0 -> 0
    1 -> 30
    2 -> 120
    else -> 480
}

/**
 * Null or non-positive gives 0. Values between presets go to the next higher bucket: 60 gives 2,
 * which converts back to 120.
 */
fun Int?.toMaxExtraTravelMinutesIndex(): Int = when {
    this == null || this <= 0 -> 0
    this <= 30 -> 1
    this <= 120 -> 2
    else -> 3
}

/**
 * Only the three SUV and offroad profiles give a nonzero index. Every other profile gives 0.
 */
fun VehicleProfile.toOffroadPreferenceIndex(): Int = when (this) {
    VehicleProfile.SUV -> 1
    VehicleProfile.SUV_4X4 -> 2
    VehicleProfile.OFFROAD -> 3
    else -> 0
}

// Rounds to six decimal places.
fun Double.toCoordinateInput(): String =
    round(this * 1_000_000.0)
        .div(1_000_000.0)
        .toString()

/**
 * Both fields must parse after trimming, and the range checks include their ends. ("90", "-180")
 * is accepted, but ("54.7", "") and ("54.7", "181") both return null.
 */
fun parsePoint(latInput: String, lonInput: String): GeoPoint? {
    val lat = latInput.trim().toDoubleOrNull() ?: return null
    val lon = lonInput.trim().toDoubleOrNull() ?: return null
    if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
    return GeoPoint(lat, lon)
}

/**
 * Used with parsePoint, this tells an untouched pair (false) apart from one that has text that
 * parsePoint rejects.
 */
fun hasPartialPoint(latInput: String, lonInput: String): Boolean =
    latInput.isNotBlank() || lonInput.isNotBlank()

/**
 * The list is returned unchanged when it or the selection is empty. Otherwise a suggestion is kept
 * if its category is selected, or if its source belongs to a selected FEED or MY_PLACES group.
 */
fun List<TripArchitectSuggestion>.visibleFor(selectedCategories: Set<TripArchitectContentCategory>): List<TripArchitectSuggestion> {
    if (isEmpty() || selectedCategories.isEmpty()) return this
    val filtered = filter { suggestion ->
        val category = suggestion.category
        val source = suggestion.source
        when {
            // A direct category match wins whatever the source is. For example, a CURATED
            // suggestion with category FEED is kept when FEED is selected.
            category in selectedCategories -> true
            // The three feed-derived sources all count as FEED, whatever category they carry.
            source == TripArchitectSuggestionSource.FEED_PLACE &&
                TripArchitectContentCategory.FEED in selectedCategories -> true
            source == TripArchitectSuggestionSource.FEED_TRIP &&
                TripArchitectContentCategory.FEED in selectedCategories -> true
            source == TripArchitectSuggestionSource.SAVED_FEED_PLACE &&
                TripArchitectContentCategory.FEED in selectedCategories -> true
            source == TripArchitectSuggestionSource.MY_PLACE &&
                TripArchitectContentCategory.MY_PLACES in selectedCategories -> true
            else -> false
        }
    }
    // Nothing matched: fall back to the first few suggestions.
    return filtered.ifEmpty { take(8) }
}

/**
 * Builds a fresh list on each call, with eight CURATED entries, each in a different category.
 */
fun curatedTripArchitectSuggestions(): List<TripArchitectSuggestion> = listOf(
    TripArchitectSuggestion("curated-walk-lake", "Walk prie ezero", "Trumpas sustojimas prie marsruto", TripArchitectContentCategory.WALK_ZONES, TripArchitectSuggestionSource.CURATED),
    TripArchitectSuggestion("curated-cafe", "Sodybos kavine", "Lengvas pietu taskas", TripArchitectContentCategory.CAFES, TripArchitectSuggestionSource.CURATED),
    TripArchitectSuggestion("curated-castle", "Dvaro kiemas", "Istorine stotele su POI", TripArchitectContentCategory.CASTLES, TripArchitectSuggestionSource.CURATED),
    TripArchitectSuggestion("curated-forest", "Misko atkarpa", "Scenic kelias ir keli taskai", TripArchitectContentCategory.NATURE, TripArchitectSuggestionSource.CURATED),
    TripArchitectSuggestion("curated-lake", "Ezero panorama", "Rami vieta planui", TripArchitectContentCategory.LAKES, TripArchitectSuggestionSource.CURATED),
    TripArchitectSuggestion("curated-feed", "Feed ideja", "Remix is bendruomenes kelioniu", TripArchitectContentCategory.FEED, TripArchitectSuggestionSource.CURATED),
    TripArchitectSuggestion("curated-family", "Seimos stopas", "Trumpas walk be perkrovos", TripArchitectContentCategory.FAMILY, TripArchitectSuggestionSource.CURATED),
    TripArchitectSuggestion("curated-scenic", "Scenic kelias", "Vaizdingas marsrutas", TripArchitectContentCategory.SCENIC_ROUTES, TripArchitectSuggestionSource.CURATED)
)
