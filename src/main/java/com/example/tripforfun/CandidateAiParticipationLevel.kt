/*
 * Levels of AI involvement in a candidate, from deterministic only to AI assisted.
 */
package com.example.tripforfun

enum class CandidateAiParticipationLevel {
    DETERMINISTIC_ONLY,
    AI_SUGGESTED_GAPS,
    AI_ASSISTED
}
