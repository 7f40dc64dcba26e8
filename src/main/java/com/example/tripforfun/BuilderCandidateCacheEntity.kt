/*
 * Holds one cached builder candidate for a session, with its whole plan stored as a JSON payload
 * string.
 */
package com.example.tripforfun

data class BuilderCandidateCacheEntity(
    val candidateId: String,
    val sessionId: String,
    val requestFingerprint: String,
    val candidateVersion: Int = 1,
    val title: String,
    val score: Double,
    val payloadJson: String,
    val createdAt: Long,
    val updatedAt: Long,
)
