/*
 * Internal value grouping builder state, candidate plans with a selected id, saved drafts and an
 * execution session; request, fingerprint and route variant are nullable.
 */
package com.example.tripforfun

internal data class StartedSavedDraftNavigation(
    val session: BuilderSession,
    val request: PlannerRequest?,
    val basketItems: List<TripBasketItem>,
    val requestFingerprint: String?,
    val candidatePlans: List<CandidatePlan>,
    val selectedCandidateId: String,
    val savedDrafts: List<TripArchitectSavedDraftUi>,
    val executionSession: RouteExecutionSessionDto,
    val routeVariant: TripArchitectRouteVariantUi?
)
