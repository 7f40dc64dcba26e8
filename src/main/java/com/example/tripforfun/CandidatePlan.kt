package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * A candidate itinerary plan for a journey.
 */
@Serializable
data class CandidatePlan(
    val candidateId: String,
    val title: String,
    val legs: List<DriveLeg> = emptyList(),
    val stages: List<JourneyStage> = emptyList(),
    val stopZones: List<StopZone> = emptyList(),
    val walkChains: List<WalkChain> = emptyList(),
    val score: Double = 0.0,
    val scoreBreakdown: CandidateScoreBreakdown = CandidateScoreBreakdown(),
    val estimatedDistanceMeters: Double? = null,
    val estimatedDurationMinutes: Int? = null,
    val estimatedVisitMinutes: Int? = null,
    /** Estimated total duration of the journey, in minutes. */
    val estimatedTotalMinutes: Int? = null,
    /** Duration of the direct route, in minutes. */
    val baselineDurationMinutes: Int? = null,
    /** Extra minutes added versus the direct route. */
    val extraTravelMinutes: Int? = null,
    val hasAdventureBypass: Boolean = false,
    val whyThisPlan: String? = null,
    val aiParticipationLevel: CandidateAiParticipationLevel = CandidateAiParticipationLevel.DETERMINISTIC_ONLY
)
