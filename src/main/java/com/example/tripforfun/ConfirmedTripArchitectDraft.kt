/*
 * Groups a builder session, its request, basket items, fingerprint and candidate plans in one
 * value.
 */
package com.example.tripforfun

internal data class ConfirmedTripArchitectDraft(
    val session: BuilderSession,
    val request: PlannerRequest,
    val basketItems: List<TripBasketItem>,
    val requestFingerprint: String,
    val candidatePlans: List<CandidatePlan>
)
