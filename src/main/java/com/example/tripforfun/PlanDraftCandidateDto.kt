/*
 * Describes one candidate trip plan as serializable data: its drive legs, stages, stop zones and
 * walk chains, with a score, its breakdown and optional distance and time estimates.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Only candidateId and title are required when decoding, because every other property has a
 * default. Input that omits them still decodes, giving empty lists, a score of 0.0, null estimates
 * and DETERMINISTIC_ONLY participation.
 */
@Serializable
data class PlanDraftCandidateDto(
    val candidateId: String,
    val title: String,
    val legs: List<PlanDraftDriveLegDto> = emptyList(),
    val stages: List<JourneyStage> = emptyList(),
    val stopZones: List<StopZone> = emptyList(),
    val walkChains: List<WalkChain> = emptyList(),
    val score: Double = 0.0,
    val scoreBreakdown: CandidateScoreBreakdown = CandidateScoreBreakdown(),
    val estimatedDistanceMeters: Double? = null,
    val estimatedDurationMinutes: Int? = null,
    val estimatedVisitMinutes: Int? = null,
    val estimatedTotalMinutes: Int? = null,
    val baselineDurationMinutes: Int? = null,
    val extraTravelMinutes: Int? = null,
    val hasAdventureBypass: Boolean = false,
    val whyThisPlan: String? = null,
    val aiParticipationLevel: CandidateAiParticipationLevel = CandidateAiParticipationLevel.DETERMINISTIC_ONLY,
    val scenicSummary: ScenicRouteSummaryDto? = null
)
