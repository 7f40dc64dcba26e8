/*
 * Describes one app-private media file for sync, with its size, SHA-256 digest, references and
 * payload hash.
 */
package com.example.tripforfun

import java.io.File

internal data class UserSyncLocalMediaAsset(
    val mediaId: String,
    val file: File,
    val mimeType: String,
    val byteSize: Long,
    val sha256: String,
    val references: List<UserSyncMediaReferenceDto>,
    val updatedAtMs: Long,
    val payloadHash: String,
)
