/*
 * Carries one planning outcome: the persisted candidates, their fingerprint, the selected id and
 * the source they came from.
 */
package com.example.tripforfun

data class TripArchitectPlanningResult(
    val requestFingerprint: String,
    val candidates: List<CandidatePlan>,
    val selectedCandidateId: String?,
    val source: PlanDraftResultSource,
)
