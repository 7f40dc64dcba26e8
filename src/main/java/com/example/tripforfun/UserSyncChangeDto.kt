/*
 * Describes one revisioned change to a synced user entity for kotlinx.serialization, with room for
 * an inline JSON payload or a Base64 compressed one.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Properties with defaults may be absent when decoding, so only revision, entity type, id,
 * operation and payload hash are required.
 */
@Serializable
data class UserSyncChangeDto(
    val serverRevision: Long,
    val entityType: UserSyncEntityType,
    val entityId: String,
    val operation: String,
    val payloadHash: String,
    val payload: JsonElement? = null,
    val payloadCompression: String? = null,
    val compressedPayloadBase64: String? = null,
    val uncompressedBytes: Long = 0,
    val compressedBytes: Long = 0,
    val tombstone: Boolean = false,
    val updatedAt: String? = null
)
