/*
 * Holds a serializable snapshot of one scored plan candidate, with its raw JSON payload and
 * millisecond timestamps.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Only ver has a default, so decoding accepts input missing that key but requires every other
 * field.
 */
@Serializable
data class UserSyncBuilderPlanSnapshotPayloadDto(
    val ver: Int = 1,
    val candidateId: String,
    val sessionId: String,
    val requestFingerprint: String,
    val candidateVersion: Int,
    val title: String,
    val score: Double,
    val payloadJson: String,
    val createdAtMs: Long,
    val updatedAtMs: Long
)
