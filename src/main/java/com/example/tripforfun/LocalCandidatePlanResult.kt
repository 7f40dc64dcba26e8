/*
 * Holds candidate plans together with a fingerprint string of their request.
 */
package com.example.tripforfun

data class LocalCandidatePlanResult(
    val requestFingerprint: String,
    val candidates: List<CandidatePlan>
)
