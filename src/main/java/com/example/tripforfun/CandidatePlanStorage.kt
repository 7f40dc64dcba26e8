/*
 * Turns a CandidatePlan into a cached JSON string wrapped with a schema version, and reads it back
 * by trying the wrapped form first and then a bare CandidatePlan.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
private data class CandidatePlanCachePayloadDto(
    val schemaVersion: Int = 2,
    val candidate: PlanDraftCandidateDto,
)

private val candidatePlanStorageJson = Json {
    /**
     * Makes sure schemaVersion is written even though it equals its default.
     */
    encodeDefaults = true
    ignoreUnknownKeys = true
}

fun CandidatePlan.toCandidatePayloadJson(): String {
    val dto = CandidatePlanCachePayloadDto(
        candidate = toPlanDraftCandidateDto(),
    )
    return candidatePlanStorageJson.encodeToString(dto)
}

fun candidatePlanFromPayloadJson(value: String?): CandidatePlan? {
    // Null or blank input gives null without any decode attempt.
    if (value.isNullOrBlank()) {
        return null
    }
    // Falls back to the older format that stored the plan directly.
    return runCatching {
        candidatePlanStorageJson.decodeFromString<CandidatePlanCachePayloadDto>(value)
            .candidate
            .toCandidatePlan()
    }.recoverCatching {
        candidatePlanStorageJson.decodeFromString<CandidatePlan>(value)
    }.getOrNull()
}
