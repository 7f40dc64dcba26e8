/*
 * Describes one synced media asset as serializable data: its id, type, size, hash, extension,
 * references and update time.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Decoded input that omits ver, fileExtension or references gets 1, "webp" or an empty list.
 */
@Serializable
data class UserSyncMediaAssetPayloadDto(
    val ver: Int = 1,
    val mediaId: String,
    val mimeType: String,
    val byteSize: Long,
    val sha256: String,
    val fileExtension: String = "webp",
    val references: List<UserSyncMediaReferenceDto> = emptyList(),
    val updatedAtMs: Long
)
