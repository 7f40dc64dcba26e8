/*
 * Serializable flags declaring which plan-draft behaviours the client supports, each defaulting to
 * true.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class PlanDraftClientCapabilitiesDto(
    val supportsPartialResults: Boolean = true,
    val supportsLocalCandidateCache: Boolean = true,
    val supportsUnresolvedCurrentLocationAnchor: Boolean = true
)
