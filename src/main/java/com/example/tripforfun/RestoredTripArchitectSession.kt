/*
 * Holds one snapshot: a nullable session and fingerprint, plus basket items, candidate plans and
 * saved drafts.
 */
package com.example.tripforfun

data class RestoredTripArchitectSession(
    val session: BuilderSession?,
    val basketItems: List<TripBasketItem>,
    val requestFingerprint: String?,
    val candidatePlans: List<CandidatePlan>,
    val savedDrafts: List<TripArchitectSavedDraftUi>
)
