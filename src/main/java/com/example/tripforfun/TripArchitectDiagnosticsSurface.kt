/*
 * Fixed diagnostics descriptors for Trip Architect failures, each bundling the screen, error
 * category, endpoint, breadcrumb label and fallback message that are reported together. The
 * constructor takes all five strings, so every entry supplies each one, and adding a surface means
 * filling in all five.
 */
package com.example.tripforfun

internal enum class TripArchitectDiagnosticsSurface(
    val screen: String,
    val category: String,
    val endpoint: String,
    val breadcrumb: String,
    val defaultMessage: String,
) {
    /**
     * Shares the home screen with HomeSuggestions, so only the category, endpoint, breadcrumb and
     * message tell the two apart.
     */
    DestinationSearch(
        screen = "trip_architect_home",
        category = "trip_architect_destination_search_failed",
        endpoint = "/v1/geocoding/places",
        breadcrumb = "destination_search_failed",
        defaultMessage = "Trip Architect destination search failed",
    ),
    HomeSuggestions(
        screen = "trip_architect_home",
        category = "trip_architect_home_suggestions_failed",
        endpoint = "/v1/discovery/pois",
        breadcrumb = "home_suggestions_failed",
        defaultMessage = "Trip Architect home suggestions failed",
    ),
    PlanDraft(
        screen = "trip_architect_plan",
        category = "trip_architect_plan_draft_failed",
        endpoint = "/v1/builder/plan-draft",
        breadcrumb = "plan_draft_failed",
        defaultMessage = "Trip Architect plan draft failed",
    ),
    /**
     * Uses the same explore screen as RouteCorridorPois and LocalPersistence.
     */
    RoutePreview(
        screen = "trip_architect_explore",
        category = "trip_architect_route_preview_failed",
        endpoint = "/v1/routing/route",
        breadcrumb = "route_preview_failed",
        defaultMessage = "Trip Architect route preview failed",
    ),
    RouteCorridorPois(
        screen = "trip_architect_explore",
        category = "trip_architect_route_corridor_pois_failed",
        endpoint = "/v1/discovery/corridor-pois",
        breadcrumb = "route_corridor_pois_failed",
        defaultMessage = "Trip Architect route corridor POI discovery failed",
    ),
    /**
     * Its endpoint names local storage rather than a server path, unlike the other entries.
     */
    LocalPersistence(
        screen = "trip_architect_explore",
        category = "trip_architect_local_persistence_failed",
        endpoint = "local_room",
        breadcrumb = "local_persistence_failed",
        defaultMessage = "Trip Architect local persistence failed",
    ),
}
