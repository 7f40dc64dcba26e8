/*
 * Converts candidate plans to cache rows and back, keeping the full plan in payloadJson.
 */
package com.example.tripforfun

fun CandidatePlan.toEntity(
    sessionId: String,
    requestFingerprint: String,
    now: Long,
    candidateVersion: Int = 1,
): BuilderCandidateCacheEntity {
    // Both timestamps take the same now, so a new row starts with createdAt equal to updatedAt.
    return BuilderCandidateCacheEntity(
        candidateId = candidateId,
        sessionId = sessionId,
        requestFingerprint = requestFingerprint,
        candidateVersion = candidateVersion,
        title = title,
        score = score,
        payloadJson = toCandidatePayloadJson(),
        createdAt = now,
        updatedAt = now,
    )
}

/**
 * Reads only payloadJson and returns whatever that parser yields, null included.
 */
fun BuilderCandidateCacheEntity.toDomainOrNull(): CandidatePlan? {
    return candidatePlanFromPayloadJson(payloadJson)
}
