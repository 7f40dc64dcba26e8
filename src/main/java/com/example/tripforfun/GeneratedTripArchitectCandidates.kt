/*
 * Bundles a request fingerprint with its candidate plans and their result source.
 */
package com.example.tripforfun

internal data class GeneratedTripArchitectCandidates(
    val requestFingerprint: String,
    val candidates: List<CandidatePlan>,
    val source: PlanDraftResultSource
)
