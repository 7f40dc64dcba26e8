/*
 * Holds one serializable sync change for a user entity, whose content can travel as inline JSON or
 * as base64 compressed text with its uncompressed byte count.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Fields with defaults may be absent from decoded JSON; operation then reads "upsert" and
 * tombstone false.
 */
@Serializable
data class UserSyncMutationDto(
    val entityType: UserSyncEntityType,
    val entityId: String,
    val operation: String = "upsert",
    val clientMutationId: String,
    val baseServerRevision: Long? = null,
    val entityRevision: Long = 0L,
    val updatedAtDeviceMs: Long = 0L,
    val payloadHash: String,
    val payload: JsonElement? = null,
    val payloadCompression: String? = null,
    val compressedPayloadBase64: String? = null,
    val uncompressedBytes: Long = 0L,
    val tombstone: Boolean = false
)
