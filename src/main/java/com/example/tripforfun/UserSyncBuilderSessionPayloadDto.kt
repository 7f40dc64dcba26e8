/*
 * Holds one builder session's synced state as a serializable value.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding; a missing sessionId, title, originType,
 * draftStatus or either timestamp makes decoding fail.
 */
@Serializable
data class UserSyncBuilderSessionPayloadDto(
    val ver: Int = 1,
    val sessionId: String,
    val ownerUserId: String? = null,
    val title: String,
    val originType: String,
    val draftStatus: String,
    val selectedCandidateId: String? = null,
    val selectedCandidateVersion: Int? = null,
    val currentRequestJson: String? = null,
    val lastRequestFingerprint: String? = null,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val isArchived: Boolean = false,
)
