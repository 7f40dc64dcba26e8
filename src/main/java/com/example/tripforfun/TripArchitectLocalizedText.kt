/*
 * Turns the trip planner's enums, issue codes, messages and UI state into Android string resources
 * and display text. Most functions are `when` mappings from an enum or sealed type to a string
 * resource id. The `localized...` and chip functions resolve those ids through a Context, and the
 * text builders count basket items by source type before assembling formatted lines. Many mappings
 * share one resource, so the same text can appear for an input issue and for the matching message.
 * Nothing here keeps state: each call reads only its receiver, its arguments and the Context's
 * resources.
 */
package com.example.tripforfun

import android.content.Context
import java.util.Locale

/**
 * Each enum-to-resource mapping here is a `when` expression with no else branch, so it must name
 * every constant. Adding a constant to the enum stops the build until a branch is added here. The
 * returned values are string resource ids, and they are only turned into text later through a
 * Context.
 */
fun TripArchitectContentCategory.labelResId(): Int = when (this) {
    TripArchitectContentCategory.WALK_ZONES -> R.string.architect_category_walk_zones
    TripArchitectContentCategory.CAFES -> R.string.architect_category_cafes
    TripArchitectContentCategory.CASTLES -> R.string.architect_category_castles
    TripArchitectContentCategory.NATURE -> R.string.architect_category_nature
    TripArchitectContentCategory.LAKES -> R.string.architect_category_lakes
    TripArchitectContentCategory.VIEWPOINTS -> R.string.architect_category_viewpoints
    TripArchitectContentCategory.TOWNS -> R.string.architect_category_towns
    TripArchitectContentCategory.FAMILY -> R.string.architect_category_family
    TripArchitectContentCategory.FEED -> R.string.architect_category_feed
    // The MY_PLACES, SCENIC_ROUTES, WALK_ZONES, CAFES, CASTLES, NATURE and FEED resources are also
    // used directly by the explore chips in topRailChipsForState. Editing these strings therefore
    // changes those chips too.
    TripArchitectContentCategory.MY_PLACES -> R.string.architect_category_my_places
    TripArchitectContentCategory.COMMUNITY -> R.string.architect_category_community
    TripArchitectContentCategory.SEGMENTS -> R.string.architect_category_segments
    TripArchitectContentCategory.NEARBY -> R.string.architect_category_nearby
    TripArchitectContentCategory.SCENIC_ROUTES -> R.string.architect_category_scenic_routes
}

fun TripArchitectMapLayer.labelResId(): Int = when (this) {
    TripArchitectMapLayer.STOPS -> R.string.architect_layer_stops
    TripArchitectMapLayer.POI -> R.string.architect_layer_poi
    TripArchitectMapLayer.WALK_ZONES -> R.string.architect_layer_walk_zones
    TripArchitectMapLayer.ROUTE_VARIANTS -> R.string.architect_layer_route_variants
    // The SEGMENTS layer is labelled with the route-packages string rather than a segments string.
    // This differs from the SEGMENTS content category above.
    TripArchitectMapLayer.SEGMENTS -> R.string.architect_layer_route_packages
    TripArchitectMapLayer.COMMUNITY_ROUTES -> R.string.architect_layer_community_routes
    TripArchitectMapLayer.MY_PLACES -> R.string.architect_layer_my_places
    TripArchitectMapLayer.ROAD_TYPES -> R.string.architect_layer_road_types
    TripArchitectMapLayer.TERRAIN -> R.string.architect_layer_terrain
}

fun TripArchitectSuggestionSource.homeBadgeResId(): Int = when (this) {
    // Several sources share one badge: MY_PLACE and LOCAL_TRIP both show the "my" badge, and
    // FEED_TRIP and FEED_PLACE both show the feed badge. The badge alone therefore does not tell
    // these sources apart.
    TripArchitectSuggestionSource.MY_PLACE, TripArchitectSuggestionSource.LOCAL_TRIP -> R.string.architect_source_my
    TripArchitectSuggestionSource.SAVED_FEED_PLACE -> R.string.architect_source_saved
    TripArchitectSuggestionSource.FEED_TRIP, TripArchitectSuggestionSource.FEED_PLACE -> R.string.architect_source_feed
    TripArchitectSuggestionSource.OSM -> R.string.architect_source_osm
    TripArchitectSuggestionSource.CURATED -> R.string.architect_source_idea
}

/**
 * localizedDisplayTitle uses this only when an item's metadata has neither a title nor a subtitle.
 */
fun TripBasketSourceType.fallbackTitleResId(): Int = when (this) {
    TripBasketSourceType.TRIP -> R.string.architect_basket_title_trip
    TripBasketSourceType.SEGMENT -> R.string.architect_basket_title_segment
    TripBasketSourceType.POI -> R.string.architect_basket_title_place
    TripBasketSourceType.ZONE -> R.string.architect_basket_title_zone
    TripBasketSourceType.WALK_COLLECTION -> R.string.architect_basket_title_walk_collection
}

/**
 * Every branch reuses a resource from another mapping. TRIP shows the same feed text as the feed
 * suggestion badge, and WALK_COLLECTION shows the walk planner-mode short label. SEGMENT, POI and
 * ZONE show exactly their fallback titles, so renaming any of those strings changes each place
 * that shares them.
 */
fun TripBasketSourceType.sourceLabelResId(): Int = when (this) {
    TripBasketSourceType.TRIP -> R.string.architect_source_feed
    TripBasketSourceType.SEGMENT -> R.string.architect_basket_title_segment
    TripBasketSourceType.POI -> R.string.architect_basket_title_place
    TripBasketSourceType.ZONE -> R.string.architect_basket_title_zone
    TripBasketSourceType.WALK_COLLECTION -> R.string.architect_mode_walk
}

fun BasketItemUsageMode.labelResId(): Int = when (this) {
    BasketItemUsageMode.TRACK_AND_POI -> R.string.architect_usage_track_and_poi
    BasketItemUsageMode.TRACK_ONLY -> R.string.architect_usage_track_only
    BasketItemUsageMode.POI_ONLY -> R.string.architect_usage_poi_only
}

fun RoutePreference.labelResId(): Int = when (this) {
    RoutePreference.TIME -> R.string.architect_route_pref_time
    RoutePreference.BALANCED -> R.string.architect_route_pref_balanced
    RoutePreference.EXPERIENCE -> R.string.architect_route_pref_experience
}

/**
 * PlannerMode has three text variants: a short label, a title and a body, each kept as a separate
 * parallel mapping. A new mode needs a branch in all three. WALK_ONLY's short label is the same
 * resource used as the walk-collection source label.
 */
fun PlannerMode.shortLabelResId(): Int = when (this) {
    PlannerMode.DRIVE_WALK -> R.string.architect_mode_drive_walk
    PlannerMode.WALK_ONLY -> R.string.architect_mode_walk
    PlannerMode.OVERNIGHT_FIRST -> R.string.architect_mode_overnight
}

fun PlannerMode.titleResId(): Int = when (this) {
    PlannerMode.DRIVE_WALK -> R.string.architect_mode_drive_walk_title
    PlannerMode.WALK_ONLY -> R.string.architect_mode_walk_title
    PlannerMode.OVERNIGHT_FIRST -> R.string.architect_mode_overnight_title
}

fun PlannerMode.bodyResId(): Int = when (this) {
    PlannerMode.DRIVE_WALK -> R.string.architect_mode_drive_walk_body
    PlannerMode.WALK_ONLY -> R.string.architect_mode_walk_body
    PlannerMode.OVERNIGHT_FIRST -> R.string.architect_mode_overnight_body
}

/**
 * Input issues and request issues share some resources. INVALID_TIME_BUDGET and INVALID_WALK_LIMIT
 * resolve to the same strings in both mappings, and several TripArchitectMessage cases below point
 * at these issue strings as well.
 */
fun TripArchitectInputIssue.messageResId(): Int = when (this) {
    TripArchitectInputIssue.INVALID_START_COORDINATES -> R.string.architect_issue_invalid_start_coordinates
    TripArchitectInputIssue.INVALID_DESTINATION_COORDINATES -> R.string.architect_issue_invalid_destination_coordinates
    TripArchitectInputIssue.INVALID_WALK_BASE_COORDINATES -> R.string.architect_issue_invalid_walk_base_coordinates
    TripArchitectInputIssue.INVALID_TIME_BUDGET -> R.string.architect_issue_invalid_time_budget
    TripArchitectInputIssue.INVALID_WALK_LIMIT -> R.string.architect_issue_invalid_walk_limit
    TripArchitectInputIssue.INVALID_WALK_RADIUS -> R.string.architect_issue_invalid_walk_radius
    TripArchitectInputIssue.INVALID_TOTAL_WALK_LIMIT -> R.string.architect_issue_invalid_total_walk_limit
    TripArchitectInputIssue.INVALID_OVERNIGHT_COUNT -> R.string.architect_issue_invalid_overnight_count
}

fun PlannerRequestIssue.messageResId(): Int = when (this) {
    PlannerRequestIssue.MISSING_START_LOCATION -> R.string.architect_issue_missing_start_location
    PlannerRequestIssue.MISSING_DESTINATION_OR_DIRECTION -> R.string.architect_issue_missing_destination_or_direction
    PlannerRequestIssue.MISSING_WALK_BASE -> R.string.architect_issue_missing_walk_base
    PlannerRequestIssue.INVALID_TIME_BUDGET -> R.string.architect_issue_invalid_time_budget
    PlannerRequestIssue.INVALID_WALK_LIMIT -> R.string.architect_issue_invalid_walk_limit
    // This request issue resolves to the required-overnight-count string, not the
    // invalid-overnight-count string used by TripArchitectInputIssue. It is the same resource that
    // TripArchitectMessage.RequiredOvernightCount uses.
    PlannerRequestIssue.INVALID_OVERNIGHT_COUNT -> R.string.architect_issue_required_overnight_count
}

/**
 * Object cases match by equality and resolve to a fixed string. The `is` cases match subtypes that
 * carry data; Kotlin smart-casts them, so their count, query, displayName, day, title or radiusKm
 * property can be passed as the format argument to getString. Example: LocalCandidatesGenerated
 * with count 5 formats its resource with 5. Because this `when` is an expression with no else
 * branch, every message subtype must be listed or the build fails.
 */
fun TripArchitectMessage.localized(context: Context): String = when (this) {
    TripArchitectMessage.ActiveDayRecalculated -> context.getString(R.string.architect_msg_active_day_recalculated)
    TripArchitectMessage.ActiveVariantChanged -> context.getString(R.string.architect_msg_active_variant_changed)
    TripArchitectMessage.ActiveVariantSaveFailed -> context.getString(R.string.architect_msg_active_variant_save_failed)
    TripArchitectMessage.CandidateGenerationFailed -> context.getString(R.string.architect_msg_candidate_generation_failed)
    is TripArchitectMessage.CachedServerCandidatesRestored -> context.getString(R.string.architect_msg_cached_server_candidates_restored, count)
    TripArchitectMessage.CannotMoveStopToCompletedDay -> context.getString(R.string.architect_msg_cannot_move_stop_to_completed_day)
    TripArchitectMessage.CheckPlanningCriteria -> context.getString(R.string.architect_msg_check_planning_criteria)
    TripArchitectMessage.CurrentLocationForReplanUnavailable -> context.getString(R.string.architect_msg_current_location_replan_unavailable)
    TripArchitectMessage.CurrentLocationUnavailable -> context.getString(R.string.architect_msg_current_location_unavailable)
    TripArchitectMessage.DayProgressUpdateFailed -> context.getString(R.string.architect_msg_day_progress_update_failed)
    TripArchitectMessage.DayStageCompleted -> context.getString(R.string.architect_msg_day_stage_completed)
    TripArchitectMessage.DestinationNotFound -> context.getString(R.string.architect_msg_destination_not_found)
    is TripArchitectMessage.DestinationNotFoundForQuery -> context.getString(R.string.architect_msg_destination_not_found_query, query)
    TripArchitectMessage.DestinationSearchFailed -> context.getString(R.string.architect_msg_destination_search_failed)
    TripArchitectMessage.DestinationSearchTooShort -> context.getString(R.string.architect_msg_destination_search_too_short)
    is TripArchitectMessage.DestinationSelected -> context.getString(R.string.architect_msg_destination_selected, displayName)
    TripArchitectMessage.DraftDeleted -> context.getString(R.string.architect_msg_draft_deleted)
    TripArchitectMessage.DraftDeleteFailed -> context.getString(R.string.architect_msg_draft_delete_failed)
    TripArchitectMessage.FastCandidatesStillCalculating -> context.getString(R.string.architect_msg_fast_candidates_still_calculating)
    is TripArchitectMessage.FastCandidatesStillCalculatingWithCount -> context.getString(R.string.architect_msg_fast_candidates_still_calculating_count, count)
    TripArchitectMessage.GenerateAndSelectRouteVariantFirst -> context.getString(R.string.architect_msg_generate_and_select_route_variant_first)
    TripArchitectMessage.HomeSuggestionsLoadFailed -> context.getString(R.string.architect_error_home_suggestions_load_failed)
    // The Invalid… cases through InvalidWalkRadius reuse the issue strings from messageResId. So
    // do MissingDestinationOrDirection, MissingStartLocation, MissingWalkBase and
    // RequiredOvernightCount further down. As a result, a message reads exactly like the
    // corresponding issue text.
    TripArchitectMessage.InvalidDestinationCoordinates -> context.getString(R.string.architect_issue_invalid_destination_coordinates)
    TripArchitectMessage.InvalidOvernightCount -> context.getString(R.string.architect_issue_invalid_overnight_count)
    TripArchitectMessage.InvalidStartCoordinates -> context.getString(R.string.architect_issue_invalid_start_coordinates)
    TripArchitectMessage.InvalidTimeBudget -> context.getString(R.string.architect_issue_invalid_time_budget)
    TripArchitectMessage.InvalidTotalWalkLimit -> context.getString(R.string.architect_issue_invalid_total_walk_limit)
    TripArchitectMessage.InvalidWalkBaseCoordinates -> context.getString(R.string.architect_issue_invalid_walk_base_coordinates)
    TripArchitectMessage.InvalidWalkLimit -> context.getString(R.string.architect_issue_invalid_walk_limit)
    TripArchitectMessage.InvalidWalkRadius -> context.getString(R.string.architect_issue_invalid_walk_radius)
    TripArchitectMessage.LocalCandidateCacheFound -> context.getString(R.string.architect_msg_local_candidate_cache_found)
    is TripArchitectMessage.LocalCandidateCacheFoundWithCount -> context.getString(R.string.architect_msg_local_candidate_cache_found_count, count)
    is TripArchitectMessage.LocalCandidatesGenerated -> context.getString(R.string.architect_msg_local_candidates_generated, count)
    is TripArchitectMessage.LocalCandidatesRestored -> context.getString(R.string.architect_msg_local_candidates_restored, count)
    TripArchitectMessage.MissingDestinationOrDirection -> context.getString(R.string.architect_issue_missing_destination_or_direction)
    TripArchitectMessage.MissingMapTargetOrPlanPoint -> context.getString(R.string.architect_msg_missing_map_target_or_plan_point)
    TripArchitectMessage.MissingStartLocation -> context.getString(R.string.architect_issue_missing_start_location)
    TripArchitectMessage.MissingWalkBase -> context.getString(R.string.architect_issue_missing_walk_base)
    TripArchitectMessage.MoveStopFailed -> context.getString(R.string.architect_msg_move_stop_failed)
    TripArchitectMessage.MultipleDestinationsFound -> context.getString(R.string.architect_msg_multiple_destinations_found)
    TripArchitectMessage.NoActiveDraft -> context.getString(R.string.architect_msg_no_active_draft)
    TripArchitectMessage.NoActivePlanToSave -> context.getString(R.string.architect_msg_no_active_plan_to_save)
    TripArchitectMessage.NoVariantGenerated -> context.getString(R.string.architect_msg_no_variant_generated)
    TripArchitectMessage.PlanPreparedLocally -> context.getString(R.string.architect_msg_plan_prepared_locally)
    TripArchitectMessage.PlanRestored -> context.getString(R.string.architect_msg_plan_restored)
    TripArchitectMessage.PlanSaveFailed -> context.getString(R.string.architect_msg_plan_save_failed)
    TripArchitectMessage.PlanSavedStartNew -> context.getString(R.string.architect_msg_plan_saved_start_new)
    TripArchitectMessage.PoiNeedsCorridorData -> context.getString(R.string.architect_msg_poi_needs_corridor_data)
    TripArchitectMessage.ReplanFromCurrentLocationFailed -> context.getString(R.string.architect_msg_replan_from_current_location_failed)
    TripArchitectMessage.RequestDraftSaved -> context.getString(R.string.architect_msg_request_draft_saved)
    TripArchitectMessage.RequestDraftSaveFailed -> context.getString(R.string.architect_msg_request_draft_save_failed)
    TripArchitectMessage.ReroutingSelectedLeg -> context.getString(R.string.architect_msg_rerouting_selected_leg)
    TripArchitectMessage.RequiredOvernightCount -> context.getString(R.string.architect_issue_required_overnight_count)
    TripArchitectMessage.RestoringSessionFailed -> context.getString(R.string.architect_msg_restoring_session_failed)
    TripArchitectMessage.RouteCorridorPoisLoadFailed -> context.getString(R.string.architect_msg_route_corridor_pois_load_failed)
    is TripArchitectMessage.RouteCorridorPoisFound -> context.getString(R.string.architect_msg_route_corridor_pois_found, count)
    TripArchitectMessage.RoutePreviewCalculationFailed -> context.getString(R.string.architect_msg_route_preview_calculation_failed)
    TripArchitectMessage.RoutePreviewMissingStartDestination -> context.getString(R.string.architect_msg_route_preview_missing_start_destination)
    TripArchitectMessage.RouteVariantAddFailed -> context.getString(R.string.architect_msg_route_variant_add_failed)
    TripArchitectMessage.RouteVariantMissingGeometry -> context.getString(R.string.architect_msg_route_variant_missing_geometry)
    TripArchitectMessage.RouteVariantRequired -> context.getString(R.string.architect_msg_route_variant_required)
    TripArchitectMessage.SavedPlanMissingRenderableRoute -> context.getString(R.string.architect_msg_saved_plan_missing_renderable_route)
    TripArchitectMessage.SavedPlanMissingRoute -> context.getString(R.string.architect_msg_saved_plan_missing_route)
    TripArchitectMessage.SavedPlanOpenFailed -> context.getString(R.string.architect_msg_saved_plan_open_failed)
    TripArchitectMessage.SavedPlanStartFailed -> context.getString(R.string.architect_msg_saved_plan_start_failed)
    TripArchitectMessage.SavedPlanStartLocationUnavailable -> context.getString(R.string.architect_msg_saved_plan_start_location_unavailable)
    TripArchitectMessage.ScheduleRepairApplied -> context.getString(R.string.architect_msg_schedule_repair_applied)
    TripArchitectMessage.ScheduleRepairFailed -> context.getString(R.string.architect_msg_schedule_repair_failed)
    TripArchitectMessage.SelectedLegRerouteFailed -> context.getString(R.string.architect_msg_selected_leg_reroute_failed)
    TripArchitectMessage.SelectedLegUpdated -> context.getString(R.string.architect_msg_selected_leg_updated)
    is TripArchitectMessage.ServerCandidatesGenerated -> context.getString(R.string.architect_msg_server_candidates_generated, count)
    TripArchitectMessage.SourceRemoveFailed -> context.getString(R.string.architect_msg_source_remove_failed)
    TripArchitectMessage.SourceRemovedFromPlan -> context.getString(R.string.architect_msg_source_removed_from_plan)
    TripArchitectMessage.SourceUsageModeChanged -> context.getString(R.string.architect_msg_source_usage_mode_changed)
    TripArchitectMessage.SourceUsageModeSaved -> context.getString(R.string.architect_msg_source_usage_mode_saved)
    TripArchitectMessage.SourceUsageModeSaveFailed -> context.getString(R.string.architect_msg_source_usage_mode_save_failed)
    is TripArchitectMessage.StopMovedToDay -> context.getString(R.string.architect_msg_stop_moved_to_day, day)
    TripArchitectMessage.SuggestionAddFailed -> context.getString(R.string.architect_msg_suggestion_add_failed)
    is TripArchitectMessage.SuggestionAddedToPlan -> context.getString(R.string.architect_msg_suggestion_added_to_plan, title)
    TripArchitectMessage.SuggestionNeedsZoneOrProviderData -> context.getString(R.string.architect_msg_suggestion_needs_zone_or_provider_data)
    TripArchitectMessage.TripGuideStarted -> context.getString(R.string.architect_msg_trip_guide_started)
    TripArchitectMessage.TripGuideStartFailed -> context.getString(R.string.architect_msg_trip_guide_start_failed)
    TripArchitectMessage.TripGuideStopped -> context.getString(R.string.architect_msg_trip_guide_stopped)
    TripArchitectMessage.TripGuideStopFailed -> context.getString(R.string.architect_msg_trip_guide_stop_failed)
    TripArchitectMessage.TripStarted -> context.getString(R.string.architect_msg_trip_started)
    TripArchitectMessage.VisibleMapZoneReady -> context.getString(R.string.architect_msg_visible_map_zone_ready)
    TripArchitectMessage.WalkZoneGenerated -> context.getString(R.string.architect_msg_walk_zone_generated)
    TripArchitectMessage.WalkZoneGenerateFailed -> context.getString(R.string.architect_msg_walk_zone_generate_failed)
    is TripArchitectMessage.ZoneReady -> context.getString(R.string.architect_msg_zone_ready, radiusKm)
}

/**
 * Lowercasing with Locale.ROOT keeps the match independent of the device language. Under a Turkish
 * default locale, for example, locale-sensitive lowercasing would turn the "I" in "VILLAGE" into a
 * dotless ı and miss the branch. "City" and "CITY" both hit the city branch. Any other value,
 * including an empty string, falls back to the generic locality label.
 */
fun destinationPlaceTypeLabelResId(placeType: String): Int = when (placeType.lowercase(Locale.ROOT)) {
    "village" -> R.string.architect_place_type_village
    "town" -> R.string.architect_place_type_town
    "city" -> R.string.architect_place_type_city
    "hamlet" -> R.string.architect_place_type_hamlet
    else -> R.string.architect_place_type_locality
}

/**
 * The title is chosen in the order title, then subtitle, then the type-based fallback. Only null
 * falls through, so an empty but non-null title is returned as it is. Example: a null title with
 * subtitle "Old town" gives "Old town"; a ZONE item with both null gives the zone fallback title.
 */
fun TripBasketItem.localizedDisplayTitle(context: Context): String =
    metadataSummary.title ?: metadataSummary.subtitle ?: context.getString(sourceType.fallbackTitleResId())

/**
 * The source label depends only on the item's source type, not on its metadata. Every item of one
 * type therefore shows the same label.
 */
fun TripBasketItem.localizedSourceLabel(context: Context): String =
    context.getString(sourceType.sourceLabelResId())

/**
 * The label follows the item's usageMode, which is one of the three modes in
 * BasketItemUsageMode.labelResId.
 */
fun TripBasketItem.localizedUsageModeLabel(context: Context): String =
    context.getString(usageMode.labelResId())

fun TripArchitectSuggestionSource.localizedHomeBadge(context: Context): String =
    context.getString(homeBadgeResId())

fun routePreferenceLabel(context: Context, preference: RoutePreference): String =
    context.getString(preference.labelResId())

/**
 * Builds one line per non-empty basket group, always in the order trips, places, segments, walk
 * zones (zones and walk collections together), then the AI line, joined with newlines. Example: 2
 * trips, 0 places, 1 segment and an AI-assisted primary candidate give three lines.
 */
fun routeCompositionText(context: Context, state: TripArchitectUiState): String {
    val basket = state.basketItems
    val sourceTripCount = basket.count { it.sourceType == TripBasketSourceType.TRIP }
    val poiCount = basket.count { it.sourceType == TripBasketSourceType.POI }
    val segmentCount = basket.count { it.sourceType == TripBasketSourceType.SEGMENT }
    // The exhaustive mappings above show that TripBasketSourceType has exactly these five types.
    // The four counts therefore cover each basket item exactly once, and their sum equals
    // basket.size.
    val zoneAndWalkCount = basket.count { it.sourceType == TripBasketSourceType.ZONE || it.sourceType == TripBasketSourceType.WALK_COLLECTION }
    // The empty line is checked last and is added only when nothing else was added. That happens
    // only for an empty basket with no AI-assisted primary candidate. An empty basket with an
    // AI-assisted candidate shows just the AI line.
    return buildList {
        if (sourceTripCount > 0) add(context.getString(R.string.architect_route_composition_trips, sourceTripCount))
        if (poiCount > 0) add(context.getString(R.string.architect_route_composition_pois, poiCount))
        if (segmentCount > 0) add(context.getString(R.string.architect_route_composition_segments, segmentCount))
        // The walk group reuses the planning-summary walk-zones string rather than a
        // route-composition string. It therefore reads the same here as in
        // localizedPlanningMaterialSummary.
        if (zoneAndWalkCount > 0) add(context.getString(R.string.architect_planning_summary_walk_zones, zoneAndWalkCount))
        // With no primary candidate the level is null, so no AI line is added. Only a level other
        // than DETERMINISTIC_ONLY adds it.
        val aiLevel = state.primaryCandidate()?.aiParticipationLevel
        if (aiLevel != null && aiLevel != CandidateAiParticipationLevel.DETERMINISTIC_ONLY) {
            add(context.getString(R.string.architect_route_composition_ai))
        }
        if (isEmpty()) add(context.getString(R.string.architect_route_composition_empty))
    }.joinToString(separator = "\n")
}

/**
 * Returns the first available title in priority order. The typed direction is skipped when it is
 * blank, but the session title and the confirmed request's area are checked only for null. An
 * empty session title therefore still beats the later options. Example: input "  ", a null session
 * title and confirmed area "Lake district" give "Lake district".
 */
fun TripArchitectUiState.localizedPlannerContextTitle(context: Context): String =
    directionAreaInput.takeIf(String::isNotBlank)
        ?: activeSessionTitle
        ?: confirmedRequest?.directionArea
        ?: when {
            // hasPlanningMaterial is checked before the map destination. When both are set, the
            // saved-for-planning text is shown.
            hasPlanningMaterial -> context.getString(R.string.architect_saved_for_planning)
            mapDestinationPoint != null -> context.getString(R.string.architect_selected_area)
            else -> context.getString(R.string.architect_new_plan)
        }

/**
 * Groups the basket the same way as routeCompositionText, but it uses planning-summary strings,
 * adds no AI line and joins the parts on one line with " | ". Example: 1 trip and 2 zones give the
 * trips part and the walk-zones part separated by " | ".
 */
fun TripArchitectUiState.localizedPlanningMaterialSummary(context: Context): String {
    val tripCount = basketItems.count { it.sourceType == TripBasketSourceType.TRIP }
    val placeCount = basketItems.count { it.sourceType == TripBasketSourceType.POI }
    val segmentCount = basketItems.count { it.sourceType == TripBasketSourceType.SEGMENT }
    val zoneAndWalkCount = basketItems.count {
        it.sourceType == TripBasketSourceType.WALK_COLLECTION || it.sourceType == TripBasketSourceType.ZONE
    }
    return buildList {
        if (tripCount > 0) add(context.getString(R.string.architect_planning_summary_trips, tripCount))
        if (placeCount > 0) add(context.getString(R.string.architect_planning_summary_places, placeCount))
        if (segmentCount > 0) add(context.getString(R.string.architect_planning_summary_segments, segmentCount))
        if (zoneAndWalkCount > 0) add(context.getString(R.string.architect_planning_summary_walk_zones, zoneAndWalkCount))
        // The four groups cover every source type, so this branch runs only when basketItems is
        // empty. In that case it formats a count of 0.
        if (isEmpty()) add(context.getString(R.string.architect_planning_summary_sources, basketItems.size))
    }.joinToString(separator = " | ")
}

/**
 * The first part is never null: it is the description, else the summary, else the zone centre as a
 * compact coordinate. Opening hours and suggested minutes are added only when present, and null
 * parts are dropped before joining with single spaces. Example: with no description or summary,
 * hours set and minutes null, the result is the coordinate followed by the hours text.
 */
fun StopZone.localizedDisplayDetails(context: Context): String =
    listOf(
        description ?: summary ?: center.asCompactCoordinate(),
        openingHours?.let { context.getString(R.string.architect_opening_hours_value, it) },
        suggestedVisitMinutes?.let { context.getString(R.string.architect_suggested_visit_minutes, it) },
    ).filterNotNull().joinToString(" ")

/**
 * Builds the top rail for the current workspace tab. The `when` has no else branch, so each tab
 * value needs a branch here. A chip carries a criteriaSection, an exploreMode or a contentCategory
 * where one is given. Chips without any of these carry only their label and, where set, a
 * selection flag.
 */
fun Context.topRailChipsForState(state: TripArchitectUiState): List<TopRailChipSpec> =
    when (state.workspaceTab) {
        TripArchitectWorkspaceTab.EXPLORE -> {
            // The first chip always shows the planner context title from
            // localizedPlannerContextTitle and is always selected.
            val planningContext = state.localizedPlannerContextTitle(this)
            // The radius chip formats discoveryRadiusKm into the distance string and is linked to
            // the DISCOVERY criteria section.
            val radius = getString(R.string.architect_distance_km, state.discoveryRadiusKm)
            // At most one of the four explore-mode chips is selected: the one equal to
            // state.exploreMode. Each category chip passes, as its second positional argument,
            // whether selectedContentCategories contains its category, so any number of category
            // chips can be on together. The PLACES and ROUTES modes borrow the MY_PLACES and
            // SCENIC_ROUTES category labels.
            listOf(
                TopRailChipSpec(planningContext, selected = true),
                TopRailChipSpec(radius, criteriaSection = TripArchitectCriteriaSection.DISCOVERY),
                TopRailChipSpec(getString(R.string.architect_variants), selected = state.exploreMode == TripArchitectExploreMode.VARIANTS, exploreMode = TripArchitectExploreMode.VARIANTS),
                TopRailChipSpec(getString(R.string.architect_category_my_places), selected = state.exploreMode == TripArchitectExploreMode.PLACES, exploreMode = TripArchitectExploreMode.PLACES),
                TopRailChipSpec(getString(R.string.architect_category_scenic_routes), selected = state.exploreMode == TripArchitectExploreMode.ROUTES, exploreMode = TripArchitectExploreMode.ROUTES),
                TopRailChipSpec(getString(R.string.architect_category_walk_zones), selected = state.exploreMode == TripArchitectExploreMode.WALK_ZONES, exploreMode = TripArchitectExploreMode.WALK_ZONES),
                TopRailChipSpec(getString(R.string.architect_category_cafes), state.selectedContentCategories.contains(TripArchitectContentCategory.CAFES), contentCategory = TripArchitectContentCategory.CAFES),
                TopRailChipSpec(getString(R.string.architect_category_castles), state.selectedContentCategories.contains(TripArchitectContentCategory.CASTLES), contentCategory = TripArchitectContentCategory.CASTLES),
                TopRailChipSpec(getString(R.string.architect_category_nature), state.selectedContentCategories.contains(TripArchitectContentCategory.NATURE), contentCategory = TripArchitectContentCategory.NATURE),
                TopRailChipSpec(getString(R.string.architect_category_feed), state.selectedContentCategories.contains(TripArchitectContentCategory.FEED), contentCategory = TripArchitectContentCategory.FEED),
            )
        }
        // Day-count example: 2 nights give 3 days. A null, zero or negative night count is treated
        // as 0 and gives 1 day. The walk-zones chip links to WALK_PREFERENCES, the packages chip
        // to SEGMENT_USAGE and the time chip to TIME_AND_STOPS. The stops chip carries no section.
        TripArchitectWorkspaceTab.PLAN -> listOf(
            TopRailChipSpec(getString(R.string.architect_trip_plan), selected = true),
            TopRailChipSpec(getString(R.string.architect_layer_stops)),
            TopRailChipSpec(getString(R.string.architect_category_walk_zones), criteriaSection = TripArchitectCriteriaSection.WALK_PREFERENCES),
            TopRailChipSpec(getString(R.string.architect_packages), criteriaSection = TripArchitectCriteriaSection.SEGMENT_USAGE),
            // Day count is the number of overnight stays plus one.
            TopRailChipSpec(
                getString(
                    R.string.architect_day_count,
                    1 + (state.plannerRequest.overnightNightCount?.takeIf { it > 0 } ?: 0),
                )
            ),
            TopRailChipSpec(getString(R.string.architect_section_time), criteriaSection = TripArchitectCriteriaSection.TIME_AND_STOPS),
        )
        // The route tab's walk chip links to the same WALK_PREFERENCES section as the plan tab's
        // walk-zones chip, and road types links to ROAD_PREFERENCES. The warnings, composed-from
        // and export chips carry no section, mode or category.
        TripArchitectWorkspaceTab.ROUTE -> listOf(
            TopRailChipSpec(getString(R.string.architect_route), selected = true),
            TopRailChipSpec(getString(R.string.architect_layer_road_types), criteriaSection = TripArchitectCriteriaSection.ROAD_PREFERENCES),
            TopRailChipSpec(getString(R.string.architect_warnings)),
            TopRailChipSpec(getString(R.string.architect_composed_from)),
            TopRailChipSpec(getString(R.string.architect_section_walk), criteriaSection = TripArchitectCriteriaSection.WALK_PREFERENCES),
            TopRailChipSpec(getString(R.string.architect_export)),
        )
    }
